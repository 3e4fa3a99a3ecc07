/*
 * Lists the native modules and view managers that the React host builds for the app.
 * ReactMainActivity passes an instance of this class to its ReactInstanceManager. Each call builds
 * new objects bound to the context it is given.
 */
package com.calletro.app

import app.iap.CalletroIAPBridge
import com.calletro.quickbrickplayerplugin.react.QuickBrickDefaultPlayerManager
import com.calletro.quickbrickplayerplugin.react.QuickBrickDefaultPlayerModule
import com.calletro.ui.quickbrick.modules.ReactNativeAppLoaderBridge
import com.calletro.ui.quickbrick.modules.ReactNativeProfilerBridge
import com.calletro.ui.quickbrick.viewtracker.ReactNativeViewTracker
import com.calletro.ui.quickbrick.viewtracker.TrackedViewManager
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * Every native module and view manager of the app, as the React host creates them.
 */
class CalletroReactPackage : ReactPackage {
    /**
     * JS reaches each module under the name its getName returns. For example, the billing module
     * is reached as "CalletroIAPBridge".
     */
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> = listOf(
        ReactNativeAppLoaderBridge(reactContext),
        ReactNativeProfilerBridge(reactContext),
        ReactNativeViewTracker(reactContext),
        CalletroIAPBridge(reactContext),
        QuickBrickDefaultPlayerModule(reactContext),
    )

    /**
     * View managers are built on the same context as the modules. Each call returns fresh
     * instances.
     */
    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*>> = listOf(
        TrackedViewManager(reactContext),
        QuickBrickDefaultPlayerManager(reactContext),
    )
}
