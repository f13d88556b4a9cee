/*
 * Stand-in for the Android support library's AppCompatActivity, which no registry here serves:
 * the framework's own Activity, with nothing added.
 */
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
