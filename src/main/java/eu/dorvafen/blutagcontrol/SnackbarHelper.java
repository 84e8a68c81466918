/*
 * Shows a message as a snackbar on the activity's first content view, coloured as info or warning,
 * with its display time and text size taken from the message settings.
 */
package eu.dorvafen.blutagcontrol;

import android.app.Activity;
import android.graphics.Color;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import eu.dorvafen.blulib.prefs.AppPrefs;
import pl.ulmonitor.tagctl.R;

public class SnackbarHelper {

    public static void showSnackbar(Activity activity, int message, boolean informational) {
        String msg = activity.getString(message);
        showSnackbar(activity, msg, informational);
    }

    public static void showSnackbar(Activity activity, String message, boolean informational) {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        // The first child of the content frame is the layout set with setContentView, so a content
        // view must already exist.
        ViewGroup rootView = (ViewGroup) content.getChildAt(0);
        // The setting is in seconds, e.g. 2.5 gives 2500 ms; 0 falls back to 5000 ms.
        int duration = (int) (1000 * AppPrefs.getInstance(activity).
                getFloat(AppPrefs.PrefKey.setting_key_mesg_display_duration));
        Snackbar snackbar = Snackbar.make(rootView, message, duration==0 ? 5000 : duration);
        snackbar.setActionTextColor(Color.BLACK);

        int color = informational
                ? ContextCompat.getColor(activity, R.color.InfoMsg)
                : ContextCompat.getColor(activity, R.color.WarningMsg);

        View snackbarView = snackbar.getView();
        snackbarView.setBackgroundColor(color);
        TextView textView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
        textView.setGravity(Gravity.CENTER_HORIZONTAL);

        int textSize = AppPrefs.getInstance(activity)
                .getInt(AppPrefs.PrefKey.setting_key_mesg_font_size);
        // A font size of 0 falls back to 15 sp, and up to 30 lines are shown so long messages are
        // not cut off.
        textView.setTextSize(textSize==0 ? 15 : textSize);
        textView.setMaxLines(30);
        snackbar.show();
    }
}
