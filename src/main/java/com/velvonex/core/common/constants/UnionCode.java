package com.velvonex.core.common.constants;

import android.content.Context;

public class UnionCode {

    public static class IntentParam {

        /** Broadcast action that carries the user centre's tabs fetched again ("tab_list"). */
        public static String getUserCenterUpdate(Context context) {
            return context.getPackageName() + ".usercenter.update";
        }
    }
}
