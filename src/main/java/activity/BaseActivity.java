package activity;

import android.app.Activity;

/**
 * Stand-in for the host activity that the app's UI framework supplies (not in this repo): a plain
 * Activity, so that MainActivity runs on Android and under Robolectric.
 */
public class BaseActivity extends Activity {
}
