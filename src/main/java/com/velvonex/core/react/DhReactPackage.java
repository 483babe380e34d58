/*
 * Registers the SDK's native modules with React Native; each call builds a new list holding a new
 * background timer module bound to the given context.
 */
package com.velvonex.core.react;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.velvonex.core.react.module.BackGroundTimerModule;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's own React package: the native modules its JS pages call.
 */
public class DhReactPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        List<NativeModule> modules = new ArrayList<>();
        // Only the modules added to this list are exposed to JS by this package.
        modules.add(new BackGroundTimerModule(reactContext));
        return modules;
    }
}
