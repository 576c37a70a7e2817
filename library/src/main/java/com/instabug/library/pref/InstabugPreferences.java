/*
 * Returns the library's private shared preferences file, named instabug, for a context.
 */
package com.instabug.library.pref;

import android.content.Context;
import android.content.SharedPreferences;

public class InstabugPreferences {

    public static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("instabug", Context.MODE_PRIVATE);
    }
}
