/*
 * Emits a "poll" event to JavaScript again and again from a dedicated background looper thread,
 * and exposes this to React Native as RNBackgroundTimer. start queues one delayed message. When
 * that message fires, the handler emits the event and calls start again with the current delay, so
 * polling repeats until stop clears the queue. setTimeDelay changes the period used from the next
 * rescheduling on, and all three JavaScript methods share mTimeDelay and mHandler.
 */
package com.velvonex.core.react.module;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.velvonex.core.utils.LogUtil;

public class BackGroundTimerModule extends ReactContextBaseJavaModule {
    private static final String TAG = BackGroundTimerModule.class.getName();
    /**
     * Period in milliseconds between polls; the handler reads it each time it reschedules.
     */
    private int mTimeDelay = 2000;
    private ReactContext mReactContext;
    private Handler mHandler;

    private Runnable mRunnable;

    public BackGroundTimerModule(ReactApplicationContext reactContext) {
        super(reactContext);

        LogUtil.d("BackGroundTimerModule create");

        // The thread is started here and is not quit anywhere in this class, so the handler's
        // looper stays alive for the module's lifetime.
        HandlerThread handlerThread = new HandlerThread("BackGroundTimerModule");
        handlerThread.start();
        mHandler = new Handler(handlerThread.getLooper()){
            @Override
            public void handleMessage(Message msg) {

                LogUtil.d(TAG + " poll run" );
                sendEvent(mReactContext, "poll");
                // Rescheduling from inside the handler turns the one-shot delayed message into a
                // loop; for example, start(1000) emits at 1 s, 2 s, 3 s and so on.
                start(mTimeDelay);
            }
        };

        // Assigning this after the handler is built works because no message is queued until start
        // is called.
        mReactContext = reactContext;
    }

    @Override
    public String getName() {
        return "RNBackgroundTimer";
    }

    @ReactMethod
    public void start(int delay){

        LogUtil.d("start delay: " + delay  );


        mTimeDelay = delay;

        // Clearing pending messages first keeps at most one tick queued, so calling start twice
        // does not double the poll rate.
        mHandler.removeCallbacksAndMessages(null);
        mHandler.sendEmptyMessageDelayed(0,mTimeDelay);
    }

    @ReactMethod
    public void stop(){
        LogUtil.d("stop" );

        // Only drops the pending tick; the background thread keeps running, so a later start
        // resumes polling.
        mHandler.removeCallbacksAndMessages(null);
    }

    @ReactMethod
    public void setTimeDelay(int timeOut){
        LogUtil.d("setTimeDelay" );


        // Only stores the value, so the tick already queued keeps its old delay and the new period
        // starts with the tick after it.
        mTimeDelay = timeOut;
    }

    private void sendEvent(ReactContext reactContext, String eventName) {
        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, null);
    }
}
