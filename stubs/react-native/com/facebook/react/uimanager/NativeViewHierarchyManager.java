// Stands in for React Native's Android library: the views by tag, changed on the main thread.
package com.facebook.react.uimanager;

import android.view.View;
import android.view.ViewGroup;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings({"rawtypes", "unchecked"})
public class NativeViewHierarchyManager {
    private final Map<String, ViewManager> viewManagers = new HashMap<>();
    private final Map<Integer, View> tagsToViews = new HashMap<>();
    private final Map<Integer, ViewManager> tagsToViewManagers = new HashMap<>();

    NativeViewHierarchyManager(List<ViewManager> viewManagers) {
        for (ViewManager viewManager : viewManagers) {
            this.viewManagers.put(viewManager.getName(), viewManager);
        }
    }

    public View resolveView(int tag) {
        View view = tagsToViews.get(tag);
        if (view == null) {
            throw new IllegalViewOperationException("Trying to resolve view with tag " + tag + " which doesn't exist");
        }
        return view;
    }

    void addRootView(int tag, View view) {
        view.setId(tag);
        tagsToViews.put(tag, view);
    }

    void createView(ThemedReactContext themedContext, int tag, String className, ReadableMap props) {
        ViewManager viewManager = viewManagers.get(className);
        if (viewManager == null) {
            throw new IllegalViewOperationException("No ViewManager found for class " + className);
        }
        View view = viewManager.createViewInstance(themedContext);
        view.setId(tag);
        tagsToViews.put(tag, view);
        tagsToViewManagers.put(tag, viewManager);
        if (props != null) {
            viewManager.updateProperties(view, props);
        }
    }

    void updateProperties(int tag, ReadableMap props) {
        // An unknown tag fails here with a NullPointerException from the manager lookup, before
        // resolveView runs; React Native instead throws IllegalViewOperationException for a tag
        // with no view manager. Root views from addRootView get no manager in this stub, so they
        // fail the same way.
        tagsToViewManagers.get(tag).updateProperties(resolveView(tag), props);
    }

    void setChildren(int tag, ReadableArray childrenTags) {
        ViewGroup parent = (ViewGroup) resolveView(tag);
        for (int i = 0; i < childrenTags.size(); i++) {
            parent.addView(resolveView((int) childrenTags.getDouble(i)));
        }
    }

    /** Removes the container's React children and drops them with their own React children. */
    void dropChildren(int tag) {
        ViewGroup parent = (ViewGroup) resolveView(tag);
        for (int i = parent.getChildCount() - 1; i >= 0; i--) {
            View child = parent.getChildAt(i);
            if (tagsToViews.get(child.getId()) == child) {
                parent.removeViewAt(i);
                dropView(child);
            }
        }
    }

    private void dropView(View view) {
        if (view instanceof ViewGroup) {
            dropChildren(view.getId());
        }
        tagsToViews.remove(view.getId());
        tagsToViewManagers.remove(view.getId()).onDropViewInstance(view);
    }
}
