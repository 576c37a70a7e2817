package com.instabug.library.util;

import android.content.Context;

/**
 * Looks resources up by name in the app's own package, so the library needs no R class of its own.
 */
public class InstabugIdentifierResolver {

    private final Context context;

    public InstabugIdentifierResolver(Context context) {
        this.context = context;
    }

    public int getIdentifier(String name, String type) {
        // Returns 0 when the app has no resource of that name and type.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
