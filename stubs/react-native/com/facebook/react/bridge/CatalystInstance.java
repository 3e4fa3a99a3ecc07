// Stands in for React Native's Android library: the bridge. It holds the native modules, delivers calls on
// JS modules to the listeners the JS side added, and runs JS batches, busy meanwhile.
package com.facebook.react.bridge;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class CatalystInstance {
    private final List<NativeModule> modules = new CopyOnWriteArrayList<>();
    private final Map<Class<?>, List<Object>> jsListeners = new ConcurrentHashMap<>();
    private final List<NotThreadSafeBridgeIdleDebugListener> idleListeners = new CopyOnWriteArrayList<>();

    public void addNativeModule(NativeModule module) {
        modules.add(module);
    }

    public <T extends NativeModule> T getNativeModule(Class<T> nativeModuleInterface) {
        for (NativeModule module : modules) {
            if (nativeModuleInterface.isInstance(module)) {
                return nativeModuleInterface.cast(module);
            }
        }
        return null;
    }

    /** Each call on the returned module reaches, on the calling thread, every listener added for it. */
    @SuppressWarnings("unchecked")
    public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
        return (T) Proxy.newProxyInstance(jsInterface.getClassLoader(), new Class<?>[]{jsInterface}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                return method.invoke(this, args);
            }
            for (Object listener : jsListeners.getOrDefault(jsInterface, List.of())) {
                call(listener, method, args);
            }
            return null;
        });
    }

    /** The JS side: listener gets every call native code makes on getJSModule(jsInterface). */
    public <T extends JavaScriptModule> void addJSModuleListener(Class<T> jsInterface, T listener) {
        jsListeners.computeIfAbsent(jsInterface, key -> new CopyOnWriteArrayList<>()).add(listener);
    }

    public void addBridgeIdleDebugListener(NotThreadSafeBridgeIdleDebugListener listener) {
        idleListeners.add(listener);
    }

    public void removeBridgeIdleDebugListener(NotThreadSafeBridgeIdleDebugListener listener) {
        idleListeners.remove(listener);
    }

    /** The JS side runs its calls to native modules as one batch: busy, calls, batch listeners, idle. */
    public void runJSBatch(Runnable calls) {
        for (NotThreadSafeBridgeIdleDebugListener listener : idleListeners) {
            listener.onTransitionToBridgeBusy();
        }
        try {
            calls.run();
        } finally {
            for (NativeModule module : modules) {
                if (module instanceof OnBatchCompleteListener) {
                    ((OnBatchCompleteListener) module).onBatchComplete();
                }
            }
            for (NotThreadSafeBridgeIdleDebugListener listener : idleListeners) {
                listener.onTransitionToBridgeIdle();
            }
        }
    }

    /** Calls method, a JS number (any Number) for an int, long, float or double parameter turned into it. */
    public static Object call(Object target, Method method, Object... args) {
        Class<?>[] types = method.getParameterTypes();
        for (int i = 0; i < types.length; i++) {
            if (args[i] instanceof Number) {
                Number number = (Number) args[i];
                Class<?> type = types[i];
                args[i] = type == int.class || type == Integer.class ? (Object) number.intValue()
                        : type == long.class || type == Long.class ? (Object) number.longValue()
                        : type == float.class || type == Float.class ? (Object) number.floatValue()
                        : type == double.class || type == Double.class ? (Object) number.doubleValue() : number;
            }
        }
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new RuntimeException(cause);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
