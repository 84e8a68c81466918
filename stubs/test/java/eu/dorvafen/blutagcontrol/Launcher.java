// Stand-in for the phone's launcher, run by the README's start command (not a test: surefire runs
// it only when named). It boots BluApp and BluSplashActivity as the launcher does, prints the texts
// on screen and saves a screenshot of each screen under target/. With -Dtag=running, finished or
// unknown it then holds a stand-in tag to the phone, as the NFC service would present it, and shows
// the next screen.
package eu.dorvafen.blutagcontrol;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import eu.dorvafen.blulib.nfc.SimulatedLogger;
import eu.dorvafen.blulib.tag.TagMemoryMap;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launcher {

    @Test
    public void launch() throws Exception {
        SimulatedLogger.enableNfc();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // Robolectric's setup() runs the activity through create, start, resume and visible in
        // order on the test thread, where on a device the system drives these lifecycle steps
        // itself.
        Activity splash = Robolectric.buildActivity(BluSplashActivity.class, main).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        show(splash, "splash");
        String kind = System.getProperty("tag");
        if (kind == null || kind.isEmpty()) return;
        long now = System.currentTimeMillis() / 1000;
        SimulatedLogger tag = new SimulatedLogger(0x1A2B3C4D5EL, 5, 4)
                .recording(now - 6 * 3600, 600, 20, 80, "{\"__productDescription\":\"Vaccines\"}")
                .samples((short) 41, (short) 45, (short) 52, (short) 60, (short) 57, (short) 49)
                .header(TagMemoryMap.DataField.heartbeatDuration, 600).header(TagMemoryMap.DataField.timeToLive, 2000);
        if (kind.equals("finished")) tag.finish();
        if (kind.equals("unknown")) tag.signature(new byte[] {0, 0x10, (byte) 0xD4, 0x0F, 0x0E, 'a', 'n', 'd', 'r', 'o', 'i', 'd'});
        Activity shown = tag.present();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (shown == null || next != null) {
            // Robolectric only records the intents passed to startActivity and does not launch
            // them, so the RecordingListActivity asked for is built and set up here by hand, where
            // on a device Android would start it.
            shown = Robolectric.buildActivity(RecordingListActivity.class, next).setup().get();
        }
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        show(shown, "tag-" + kind);
    }

    /** Prints the screen's title, its visible texts and any dialog on top, and saves a PNG. */
    static void show(Activity activity, String name) throws Exception {
        System.out.println("=== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("--- dialog");
            printTexts(dialog.getWindow().getDecorView());
        }
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth() > 0 ? root.getWidth() : 720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight() > 0 ? root.getHeight() : 1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(root.getMeasuredWidth(), root.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target", name + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("(screenshot: " + png.getPath() + ")");
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
