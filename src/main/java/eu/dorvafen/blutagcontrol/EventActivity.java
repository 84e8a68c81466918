/*
 * Shows the app's settings and, while in the foreground, shows StatusEvent messages posted on
 * EventBus as snackbars.
 */
package eu.dorvafen.blutagcontrol;

import android.os.Bundle;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import pl.ulmonitor.tagctl.R;

public class EventActivity extends AppCompatPreferenceActivity  {

    /** The settings screen: the AppPrefs keys from xml/preferences, in the chosen language. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The locale is set before super.onCreate so the preference screen built from resources
        // uses the chosen language.
        MainActivity.applyLocale(this);
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }

    @Override
    public void onPause() {
        // Any throw from unregister is swallowed, so pausing never fails on the event bus.
        try {
            EventBus.getDefault().unregister(this);
        } catch (Throwable th) {
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(StatusEvent statusEvent) {
        SnackbarHelper.showSnackbar(this, statusEvent.getMessage(), statusEvent.isInformational());
    }


}
