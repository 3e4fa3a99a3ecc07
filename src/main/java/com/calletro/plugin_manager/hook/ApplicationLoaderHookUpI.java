package com.calletro.plugin_manager.hook;

import android.content.Context;

/**
 * A plug-in that runs a step at the app's start and another once the app is ready.
 */
public interface ApplicationLoaderHookUpI {
    void executeOnStartup(Context context, HookListener listener);

    void executeOnApplicationReady(Context context, HookListener listener);
}
