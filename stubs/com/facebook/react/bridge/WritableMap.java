// Stand-in for React Native's WritableMap (React Native cannot run on this JVM): a plain map of the values JS
// would receive.
package com.facebook.react.bridge;

import java.util.HashMap;

public class WritableMap extends HashMap<String, Object> {
}
