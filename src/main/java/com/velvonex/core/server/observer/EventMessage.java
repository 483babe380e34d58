package com.velvonex.core.server.observer;

import android.content.Context;

/**
 * Something that happened in the SDK: a named event, or a lifecycle stage by code (501 create,
 * 502 pause, 503 resume).
 */
public class EventMessage {

    private final String event;

    private final int code;

    private final Context context;

    public EventMessage(String event, Context context) {
        this.event = event;
        this.code = 0;
        this.context = context;
    }

    public EventMessage(int code, Context context) {
        this.event = null;
        this.code = code;
        this.context = context;
    }

    public String getEvent() {
        return event;
    }

    public int getCode() {
        return code;
    }

    public Context getContext() {
        return context;
    }
}
