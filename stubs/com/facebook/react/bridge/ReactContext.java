// Stand-in for React Native's ReactContext (React Native cannot run on this JVM): there is no JS runtime, so
// device events go to the listeners in DeviceEventManagerModule, and native modules are kept by name.
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;

import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReactContext extends ContextWrapper {

    private final Map<String, NativeModule> mModules = new HashMap<>();

    private final DeviceEventManagerModule.RCTDeviceEventEmitter mEmitter = (eventName, data) -> {
        Log.d("ReactNativeJS", "device event " + eventName + ": " + data);
        for (DeviceEventManagerModule.RCTDeviceEventEmitter listener : DeviceEventManagerModule.LISTENERS) {
            listener.emit(eventName, data);
        }
    };

    public ReactContext(Context base) {
        super(base);
    }

    /** Only the device event emitter is a JS module here. */
    public <T> T getJSModule(Class<T> jsInterface) {
        if (jsInterface != DeviceEventManagerModule.RCTDeviceEventEmitter.class) {
            throw new IllegalArgumentException("no JS module " + jsInterface.getName() + " in the stand-in");
        }
        return jsInterface.cast(mEmitter);
    }

    public void registerNativeModules(List<NativeModule> modules) {
        for (NativeModule module : modules) {
            mModules.put(module.getName(), module);
        }
    }

    /** The module JS would reach under this name, or null. */
    public NativeModule getNativeModule(String name) {
        return mModules.get(name);
    }
}
