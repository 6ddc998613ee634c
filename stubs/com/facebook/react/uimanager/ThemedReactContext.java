/*
 * Stand-in for React Native, the host that this module runs in: emitting an event needs its live
 * JS bridge, which the JVM can't run. This stub keeps the members the module calls, and the host
 * (the example or a test) hands in, with internal_registerInteropModule, what receives the
 * events on the JS side. Lifecycle listeners are taken and not called: no host drives them here.
 */
package com.facebook.react.uimanager;

import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.LifecycleEventListener;

import java.util.HashMap;
import java.util.Map;

public class ThemedReactContext extends ContextWrapper {

    private final Map<Class<?>, Object> jsModules = new HashMap<>();

    public ThemedReactContext(Context base) {
        super(base);
    }

    public void addLifecycleEventListener(LifecycleEventListener listener) {
    }

    public void removeLifecycleEventListener(LifecycleEventListener listener) {
    }

    public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
        return jsInterface.cast(jsModules.get(jsInterface));
    }

    public <T extends JavaScriptModule> void internal_registerInteropModule(Class<T> jsInterface, Object impl) {
        jsModules.put(jsInterface, impl);
    }
}
