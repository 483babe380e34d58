// Stand-in for React Native's DeviceEventManagerModule (React Native cannot run on this JVM): the listeners in
// LISTENERS play the JS side and receive every device event a ReactContext emits.
package com.facebook.react.modules.core;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DeviceEventManagerModule {

    public interface RCTDeviceEventEmitter {
        void emit(String eventName, Object data);
    }

    public static final List<RCTDeviceEventEmitter> LISTENERS = new CopyOnWriteArrayList<>();
}
