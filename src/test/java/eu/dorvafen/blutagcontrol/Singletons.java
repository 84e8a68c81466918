/*
 * Resets the static field named instance of each given class to null; a class without such a field
 * makes clear throw.
 */
package eu.dorvafen.blutagcontrol;

import java.lang.reflect.Field;

/** The app's singletons outlive a test's application: tests start them afresh, as a new process would. */
public final class Singletons {

    private Singletons() {
    }

    public static void clear(Class<?>... classes) throws Exception {
        for (Class<?> c : classes) {
            // getDeclaredField looks only at the class itself, so an inherited instance field is
            // not found.
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
    }
}
