package com.calletro.util;

import android.content.Context;

/**
 * Holds the Application context, set when the app is created.
 */
public final class AppContext {
    private static Context context;

    private AppContext() {
    }

    public static Context get() {
        return context;
    }

    public static void set(Context applicationContext) {
        context = applicationContext;
    }
}
