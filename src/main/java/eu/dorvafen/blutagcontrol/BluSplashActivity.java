/*
 * Splash screen that reuses SplashActivity and swaps the image in its imageView for a specific
 * drawable.
 */
package eu.dorvafen.blutagcontrol;

import android.os.Bundle;
import android.widget.ImageView;

import pl.ulmonitor.tagctl.R;

public class BluSplashActivity extends SplashActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // findViewById finds nothing until a layout is set, so this relies on super.onCreate
        // having set one that contains R.id.imageView.
        ImageView view = (ImageView) this.findViewById(R.id.imageView);
        view.setImageResource(R.drawable.big_log);
    }

}
