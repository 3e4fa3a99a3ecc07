// Stands in for React Native's Android library: the UI manager. View changes and UI blocks run on the
// main thread (at once when called there, else posted); after each batch the root views are laid out.
package com.facebook.react.uimanager;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.facebook.react.bridge.OnBatchCompleteListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UIManagerModule extends ReactContextBaseJavaModule implements OnBatchCompleteListener {
    public static final String NAME = "UIManager";

    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private final NativeViewHierarchyManager hierarchy;
    private final Map<Integer, ThemedReactContext> rootContexts = new ConcurrentHashMap<>();
    private int nextRootTag = 1;
    private volatile boolean profiling;
    private long createViewCount;
    private long updatePropsCount;
    private volatile Map<String, Long> performanceCounters = new HashMap<>();

    public UIManagerModule(ReactApplicationContext reactContext, List<ViewManager> viewManagers) {
        super(reactContext);
        hierarchy = new NativeViewHierarchyManager(viewManagers);
    }

    @Override
    public String getName() {
        return NAME;
    }

    /** Gives the root view its tag (1, 11, 21, ... also set as its id); call it on the main thread. */
    public int addRootView(View rootView) {
        int tag = nextRootTag;
        nextRootTag += 10;
        rootContexts.put(tag, new ThemedReactContext(getReactApplicationContext(), rootView.getContext()));
        hierarchy.addRootView(tag, rootView);
        return tag;
    }

    /** Creates a view of the manager named className under the given tag, with props (may be null). */
    @ReactMethod
    public void createView(int tag, String className, int rootViewTag, ReadableMap props) {
        createViewCount++;
        runOnUi(() -> {
            ThemedReactContext themedContext = rootContexts.get(rootViewTag);
            if (themedContext == null) {
                throw new IllegalViewOperationException("No root view with tag " + rootViewTag);
            }
            hierarchy.createView(themedContext, tag, className, props);
        });
    }

    @ReactMethod
    public void updateView(int tag, String className, ReadableMap props) {
        updatePropsCount++;
        runOnUi(() -> hierarchy.updateProperties(tag, props));
    }

    /** Adds the views of childrenTags (JS numbers) to the view or root view of viewTag. */
    @ReactMethod
    public void setChildren(int viewTag, ReadableArray childrenTags) {
        runOnUi(() -> hierarchy.setChildren(viewTag, childrenTags));
    }

    /** Removes and drops (ViewManager.onDropViewInstance) the container's views, deepest first. */
    @ReactMethod
    public void removeSubviewsFromContainerWithID(int containerTag) {
        runOnUi(() -> hierarchy.dropChildren(containerTag));
    }

    public void addUIBlock(UIBlock block) {
        runOnUi(() -> block.execute(hierarchy));
    }

    public void profileNextBatch() {
        profiling = true;
        createViewCount = 0;
        updatePropsCount = 0;
    }

    /** CreateViewCount, UpdatePropsCount and LayoutTime (ms) of the last profiled batch. */
    public Map<String, Long> getPerformanceCounters() {
        return performanceCounters;
    }

    @Override
    public void onBatchComplete() {
        boolean profiled = profiling;
        profiling = false;
        long createViews = createViewCount;
        long updateProps = updatePropsCount;
        runOnUi(() -> {
            long start = System.nanoTime();
            for (int tag : rootContexts.keySet()) {
                View root = hierarchy.resolveView(tag);
                if (root.isAttachedToWindow()) {
                    root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                            View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
                    root.layout(root.getLeft(), root.getTop(), root.getRight(), root.getBottom());
                }
            }
            if (profiled) {
                Map<String, Long> counters = new HashMap<>();
                counters.put("CreateViewCount", createViews);
                counters.put("UpdatePropsCount", updateProps);
                counters.put("LayoutTime", (System.nanoTime() - start) / 1000000L);
                performanceCounters = counters;
            }
        });
    }

    private void runOnUi(Runnable operation) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            operation.run();
        } else {
            uiHandler.post(operation);
        }
    }
}
