/*
 * Wraps one runtime permission request around an action. requestPermission either runs onGranted
 * at once or asks the system, first showing a rationale dialog when the system says one is due.
 * The Activity must pass its onRequestPermissionsResult to onRequestResult, which runs onGranted
 * on success or shows a denied or permanently denied snackbar. setActivity and setPermission must
 * be called before requestPermission, and the resource ids are format strings that receive the app
 * name.
 */
package eu.dorvafen.blutagcontrol;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;

import pl.ulmonitor.tagctl.R;

public abstract class PermissionRequest {
    /**
     * Shared counter that gives every instance its own request code, starting at 100 and rising by
     * one per instance, so results for several live requests can be told apart.
     */
    protected static int requestCodeCounter = 100;
    private Activity activity;
    protected String permission;
    private int rationaleRes;
    private int titleRes;
    protected int requestCode = requestCodeCounter++;
    private int deniedRes;
    private int permanentlyDeniedRes;

    public void setPermission(String permission) {
        this.permission = permission;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setTitleRes(int titleRes) {
        this.titleRes = titleRes;
    }

    public void setRationaleRes(int rationaleRes) {
        this.rationaleRes = rationaleRes;
    }

    public void setDeniedRes(int deniedRes) {
        this.deniedRes = deniedRes;
    }


    public void setPermanentlyDeniedRes(int permanentlyDeniedRes) {
        this.permanentlyDeniedRes = permanentlyDeniedRes;
    }

    private boolean isPermissionNeeded() {
        // Before Android M permissions are granted at install, so no request is needed.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                ActivityCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED;

    }

    public void requestPermission() {
        if (isPermissionNeeded()) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                showRationale();
            } else {
                ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
            }
        } else {
            onGranted();
        }

    }

    public void onRequestResult(int requestCode, String[] permissions,
                                          int[] grantResults) {
        if (requestCode == this.requestCode) {

            // An empty result array, as when the request is interrupted, counts as a denial.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                onGranted();
            } else {
                // After a denial the system still offers a rationale only when don't ask again was
                // not chosen, so false here means permanently denied.
                boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);

                if (showRationale) {
                    showDenied();
                } else {
                    showPermanentlyDenied();
                }
            }
        }
    }

    protected abstract void onGranted();

    protected void showDenied() {
        showMessage(deniedRes);
    }

    protected void showPermanentlyDenied() {
        showMessage(permanentlyDeniedRes);
    }

    private void showMessage(int msgId) {
        String appName = activity.getResources().getString(R.string.app_name);

        // The message resource is a format string whose first argument is the app name.
        String msg = String.format( activity.getResources().getString(msgId),appName);

        SnackbarHelper.showSnackbar(activity,msg,false);
    }

    protected void showRationale() {
        AlertDialog alertDialog = new AlertDialog.Builder(activity).create();

        String appName = activity.getResources().getString(R.string.app_name);

        String msg = String.format( activity.getResources().getString(rationaleRes),appName);
        alertDialog.setTitle(activity.getResources().getString(titleRes));
        alertDialog.setMessage(msg);
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The system request is made only after the user dismisses the rationale
                        // with OK.
                        ActivityCompat.requestPermissions(activity,
                                new String[]{permission}, requestCode);
                        dialog.dismiss();
                    }
                });
        alertDialog.show();
    }


}
