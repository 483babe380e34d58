/*
 * Starts the headless JavaScript task "SocketTask" when the service receives an Intent, passing
 * the Intent's extras to JavaScript as the task data.
 */
package com.velvonex.core.react.service;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.react.HeadlessJsTaskService;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.jstasks.HeadlessJsTaskConfig;

import javax.annotation.Nullable;

public class RnSocketService extends HeadlessJsTaskService {
    @Nullable
    @Override
    protected HeadlessJsTaskConfig getTaskConfig(Intent intent) {
        Bundle extras = intent.getExtras();
        // With no extras, null is returned and no task runs for that Intent; otherwise the task
        // gets 5000 ms and may run while the app is in the foreground.
        return extras != null
                ? new HeadlessJsTaskConfig(
                "SocketTask",
                Arguments.fromBundle(extras),
                5000, // timeout for the task
                true) // whether the task is allowed in foreground
                : null;
    }
}
