// Stand-in for the React host activity (React Native cannot run on this JVM): it makes its own React context,
// registers the SDK's package's modules there, and shows the name of the JS component it would run in a plain view.
// A tap on that view stands in for the JS page closing itself with RESULT_OK (e.g. the notice read).
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.velvonex.core.react.DhReactPackage;

public abstract class MyReactActivity extends Activity {

    private ReactApplicationContext mReactContext;

    protected String getMainComponentName() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mReactContext = new ReactApplicationContext(this);
        mReactContext.registerNativeModules(new DhReactPackage().createNativeModules(mReactContext));
        String component = getMainComponentName();
        Log.d("ReactNativeJS", "run component " + component);
        TextView view = new TextView(this);
        view.setText(component);
        view.setOnClickListener(v -> {
            setResult(RESULT_OK);
            finish();
        });
        setContentView(view);
    }

    public ReactContext getCurrentReactContext() {
        return mReactContext;
    }
}
