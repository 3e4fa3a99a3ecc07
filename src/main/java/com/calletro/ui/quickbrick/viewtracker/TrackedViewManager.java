/*
 * Registers TrackedView with React Native under the component name "TrackedView". It creates one
 * view for each JS instance, forwards the "group" prop and exports the view's position event. The
 * event is declared as bubbling, so JS receives it through a handler prop named after the event.
 */
package com.calletro.ui.quickbrick.viewtracker;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class TrackedViewManager extends ViewGroupManager<TrackedView> {
    @NonNull
    private final ReactApplicationContext context;

    @NonNull
    @Override
    public TrackedView createViewInstance(@NonNull ThemedReactContext reactContext) {
        return new TrackedView(reactContext);
    }

    @NonNull
    @Override
    public String getName() {
        return "TrackedView";
    }

    @ReactProp(name = "group")
    public final void setGroup(@NonNull TrackedView view, String group) {
        view.setGroup(group);
    }

    @NonNull
    @Override
    public Map<String, Object> getExportedCustomBubblingEventTypeConstants() {
        List<String> eventNames = Collections.singletonList(TrackedView.EVENT_POSITION_UPDATED);
        Map<String, Object> eventTypes = new LinkedHashMap<>();

        for (String eventName : eventNames) {
            // Maps each event name to phasedRegistrationNames.bubbled, the shape React Native
            // expects. Here the native event name and the JS handler prop are both
            // "onPositionUpdated".
            eventTypes.put(eventName, Collections.singletonMap("phasedRegistrationNames", Collections.singletonMap("bubbled", eventName)));
        }

        return eventTypes;
    }

    @NonNull
    public final ReactApplicationContext getContext() {
        return this.context;
    }

    public TrackedViewManager(@NonNull ReactApplicationContext context) {
        this.context = context;
    }
}
