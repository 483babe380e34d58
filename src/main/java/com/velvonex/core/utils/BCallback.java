package com.velvonex.core.utils;

import java.io.IOException;

/**
 * Answer of a BHttpUtil text request: the body of a 200 reply, or the failure.
 */
public interface BCallback {

    void onResponse(String response);

    void onFailure(IOException e);
}
