// Stands in for React Native's Android library: a view manager: creates its views and sets their props through
// its @ReactProp setters.
package com.facebook.react.uimanager;

import android.view.View;

import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public abstract class ViewManager<T extends View> {
    private Map<String, Method> setters;

    public abstract String getName();

    protected abstract T createViewInstance(ThemedReactContext reactContext);

    public void onDropViewInstance(T view) {
    }

    public Map<String, Object> getExportedCustomBubblingEventTypeConstants() {
        return null;
    }

    /**
     * Calls the @ReactProp setter named by each prop (props without one are skipped). A null value
     * gives a boolean setter its defaultBoolean, a number setter 0 and any other setter null.
     */
    public void updateProperties(T viewToUpdate, ReadableMap props) {
        if (setters == null) {
            setters = new HashMap<>();
            for (Method method : getClass().getMethods()) {
                ReactProp prop = method.getAnnotation(ReactProp.class);
                if (prop != null) {
                    setters.put(prop.name(), method);
                }
            }
        }
        ReadableMapKeySetIterator keys = props.keySetIterator();
        while (keys.hasNextKey()) {
            String name = keys.nextKey();
            Method setter = setters.get(name);
            if (setter == null) {
                continue;
            }
            Object value;
            switch (props.getType(name)) {
                case Boolean:
                    value = props.getBoolean(name);
                    break;
                case Number:
                    value = props.getDouble(name);
                    break;
                case String:
                    value = props.getString(name);
                    break;
                case Map:
                    value = props.getMap(name);
                    break;
                case Array:
                    value = props.getArray(name);
                    break;
                default:
                    Class<?> type = setter.getParameterTypes()[1];
                    value = type == boolean.class ? (Object) setter.getAnnotation(ReactProp.class).defaultBoolean()
                            : type.isPrimitive() ? (Object) 0 : null;
            }
            CatalystInstance.call(this, setter, viewToUpdate, value);
        }
    }
}
