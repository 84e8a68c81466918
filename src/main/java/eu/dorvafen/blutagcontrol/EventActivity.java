package eu.dorvafen.blutagcontrol;

import org.greenrobot.eventbus.ThreadMode;

public class EventActivity extends AppCompatPreferenceActivity  {

    @Override
    public void onPause() {
        try {
            org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
        } catch (Throwable th) {
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        org.greenrobot.eventbus.EventBus.getDefault().register(this);
    }


    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(StatusEvent statusEvent) {
        SnackbarHelper.showSnackbar(this, statusEvent.getMessage(), statusEvent.isInformational());
    }


}
