// Stand-in for React Native's HeadlessJsTaskService (React Native cannot run on this JVM): there is no JS to run
// the task, so starting it means logging it and keeping it in sLastStartedTask.
package com.facebook.react;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.facebook.react.jstasks.HeadlessJsTaskConfig;

public abstract class HeadlessJsTaskService extends Service {

    public static volatile HeadlessJsTaskConfig sLastStartedTask;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        HeadlessJsTaskConfig taskConfig = getTaskConfig(intent);
        if (taskConfig != null) {
            startTask(taskConfig);
            return START_REDELIVER_INTENT;
        }
        return START_NOT_STICKY;
    }

    protected abstract HeadlessJsTaskConfig getTaskConfig(Intent intent);

    protected void startTask(HeadlessJsTaskConfig taskConfig) {
        Log.d("ReactNativeJS", "start headless task " + taskConfig.getTaskKey() + " " + taskConfig.getData()
                + ", timeout " + taskConfig.getTimeout() + " ms");
        sLastStartedTask = taskConfig;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
