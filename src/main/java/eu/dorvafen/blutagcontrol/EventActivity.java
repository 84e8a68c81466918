package eu.dorvafen.blutagcontrol;

import org.greenrobot.eventbus.ThreadMode;

public class EventActivity extends AppCompatPreferenceActivity  {

    @Override
    public void onPause() {
        try {
            org.greenrobot.eventbus.c.a().b(this);
        } catch (Throwable th) {
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        org.greenrobot.eventbus.c.a().a(this);
    }


    @org.greenrobot.eventbus.j(a = ThreadMode.MAIN)
    public void onEventMainThread(StatusEvent statusEvent) {
        SnackbarHelper.showSnackbar(this, statusEvent.getMessage(), statusEvent.isInformational());
    }


}
