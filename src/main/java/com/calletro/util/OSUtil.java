/*
 * Answers device-form questions from the current resource configuration and looks up resources by
 * name, all through the context that AppContext holds.
 */
package com.calletro.util;

import android.content.Context;
import android.content.res.Configuration;
import android.view.LayoutInflater;

public final class OSUtil {
    private OSUtil() {
    }

    public static boolean isTablet() {
        // 600 dp smallest width is the tablet threshold, so a 600 dp device counts as a tablet in
        // both orientations.
        return AppContext.get().getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static boolean isTv() {
        int uiMode = AppContext.get().getResources().getConfiguration().uiMode;
        return (uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    public static LayoutInflater getLayoutInflater(Context context) {
        return LayoutInflater.from(context);
    }

    public static int getColorResourceIdentifier(String name) {
        return getResourceIdentifier(name, "color");
    }

    public static int getLayoutResourceIdentifier(String name) {
        return getResourceIdentifier(name, "layout");
    }

    private static int getResourceIdentifier(String name, String type) {
        Context context = AppContext.get();
        // getIdentifier returns 0 when no resource of that name and type exists in the app
        // package.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
