package com.velvonex.core.server.account;

/**
 * Flags kept for the whole run of the game.
 */
public class VariableStatusCache {

    /** True until the first "sdk_recharge_init" of the run, which is the pay page preloading and is not recorded. */
    public static boolean needUploadPayInit = true;
}
