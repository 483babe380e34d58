package com.velvonex.core.utils;

import java.io.IOException;

/**
 * Answer of a BHttpUtil image request: the bytes of a 200 reply, or the failure.
 */
public interface PicCallback {

    void onResponse(byte[] bytes);

    void onFailure(IOException e);
}
