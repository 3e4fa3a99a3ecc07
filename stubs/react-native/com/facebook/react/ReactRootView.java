// Stands in for React Native's Android library: the root view JS views are added to.
package com.facebook.react;

import android.content.Context;
import android.widget.FrameLayout;

public class ReactRootView extends FrameLayout {
    private int rootViewTag;

    public ReactRootView(Context context) {
        super(context);
    }

    /** Attaches this root to the host (call on the main thread); moduleName names the JS app. */
    public void startReactApplication(ReactInstanceManager reactInstanceManager, String moduleName) {
        reactInstanceManager.attachRootView(this);
    }

    public int getRootViewTag() {
        return rootViewTag;
    }

    public void setRootViewTag(int rootViewTag) {
        this.rootViewTag = rootViewTag;
    }
}
