// Stand-in for React Native's ReactApplicationContext (React Native cannot run on this JVM): a ReactContext on the
// application context.
package com.facebook.react.bridge;

import android.content.Context;

public class ReactApplicationContext extends ReactContext {

    public ReactApplicationContext(Context context) {
        super(context.getApplicationContext());
    }
}
