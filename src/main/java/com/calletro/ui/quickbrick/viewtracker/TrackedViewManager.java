package com.calletro.ui.quickbrick.viewtracker;

import kotlin.ranges.RangesKt;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.TuplesKt;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;


import kotlin.jvm.internal.Intrinsics;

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
        Intrinsics.checkNotNullParameter(reactContext, "reactContext");
        return new TrackedView(reactContext);
    }

    @NonNull
    @Override
    public String getName() {
        return "TrackedView";
    }

    @ReactProp( name = "group")
    public final void setGroup(@NonNull TrackedView view, String group) {
        Intrinsics.checkNotNullParameter(view, "view");
        view.setGroup(group);
    }

    @NonNull
    @Override
    public Map<String, Object> getExportedCustomBubblingEventTypeConstants() {
        Iterable eventNames = CollectionsKt.listOf(TrackedView.EVENT_POSITION_UPDATED);
        // The map capacity is derived from the event-name count and is never below 16.
        Map eventTypes = new LinkedHashMap(RangesKt.coerceAtLeast(MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(eventNames, 10)), 16));
        Iterator iterator = eventNames.iterator();

        while(iterator.hasNext()) {
            Object eventName = iterator.next();
            // Each event bubbles and uses its own name as the JavaScript handler. For example,
            // onPositionUpdated maps to {phasedRegistrationNames: {bubbled: "onPositionUpdated"}}.
            eventTypes.put(eventName, MapsKt.mapOf(TuplesKt.to("phasedRegistrationNames", MapsKt.mapOf(TuplesKt.to("bubbled", (String)eventName)))));
        }

        return MapsKt.toMap(eventTypes);
    }

    @NonNull
    public final ReactApplicationContext getContext() {
        return this.context;
    }

    public TrackedViewManager(@NonNull ReactApplicationContext context) {
        super();
        Intrinsics.checkNotNullParameter(context, "context");
        this.context = context;
    }
}
