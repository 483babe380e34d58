// Stand-in for React Native's NativeModule (React Native cannot run on this JVM): a Java module JS reaches by its name.
package com.facebook.react.bridge;

public interface NativeModule {
    String getName();
}
