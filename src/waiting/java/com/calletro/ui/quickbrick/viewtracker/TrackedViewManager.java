package com.calletro.ui.quickbrick.viewtracker;

import ranges.RangeUtils;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import tuples.Pair2;

import collections.CollectionUtils;
import collections.ListFactory;
import collections.MapConverter;

import kotlin.collections.b_2;

import intrinsics.Preconditions;

/**
 * Registers TrackedView with React Native under the name "TrackedView" and declares its position
 * event.
 */
public final class TrackedViewManager extends ViewGroupManager<TrackedView> {
    @NonNull
    private final ReactApplicationContext context;

    @NonNull
    @Override
    public TrackedView createViewInstance(@NonNull ThemedReactContext reactContext) {
        Preconditions.checkNotNullParameter(reactContext, "reactContext");
        return new TrackedView(reactContext);
    }

    @NonNull
    @Override
    public String getName() {
        return "TrackedView";
    }

    @ReactProp( name = "group")
    public final void setGroup(@NonNull TrackedView view, String group) {
        Preconditions.checkNotNullParameter(view, "view");
        view.setGroup(group);
    }

    @NonNull
    @Override
    public Map<String, Object> getExportedCustomBubblingEventTypeConstants() {
        Iterable eventNames = ListFactory.singleton(TrackedView.EVENT_POSITION_UPDATED);
        // The map capacity is derived from the event-name count and is never below 16.
        Map eventTypes = new LinkedHashMap(RangeUtils.coerceAtLeast(MapConverter.mapCapacity(CollectionUtils.collectionSizeOrDefault(eventNames, 10)), 16));
        Iterator iterator = eventNames.iterator();

        while(iterator.hasNext()) {
            Object eventName = iterator.next();
            // Each event bubbles and uses its own name as the JavaScript handler. For example,
            // onPositionUpdated maps to {phasedRegistrationNames: {bubbled: "onPositionUpdated"}}.
            eventTypes.put(eventName, MapConverter.singleMap(Pair2.create("phasedRegistrationNames", MapConverter.singleMap(Pair2.create("bubbled", (String)eventName)))));
        }

        return b_2.t(eventTypes);
    }

    @NonNull
    public final ReactApplicationContext getContext() {
        return this.context;
    }

    public TrackedViewManager(@NonNull ReactApplicationContext context) {
        super();
        Preconditions.checkNotNullParameter(context, "context");
        this.context = context;
    }
}
