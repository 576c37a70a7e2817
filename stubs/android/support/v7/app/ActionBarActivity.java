/*
 * Stand-in for the support library's ActionBarActivity, which no registry here serves: an Activity
 * whose support action bar is the platform action bar of its theme.
 */
package android.support.v7.app;

import android.app.ActionBar;
import android.app.Activity;

public class ActionBarActivity extends Activity {

    /**
     * Returns the platform android.app.ActionBar, unlike the support library, whose method returns
     * its own android.support.v7.app.ActionBar.
     */
    public ActionBar getSupportActionBar() {
        return getActionBar();
    }
}
