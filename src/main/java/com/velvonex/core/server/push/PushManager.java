package com.velvonex.core.server.push;

import android.content.Context;

import com.velvonex.core.UnionSDK;
import com.velvonex.core.utils.PreferenceUtil;

/**
 * 公告：内容保存在偏好 "notice_info"，本次运行显示过后不再显示
 */
public class PushManager {

    public static final String NOTICE_INFO_KEY = "notice_info";

    //本次运行是否已显示过公告
    public static boolean sNoticeShowed = false;

    public PushManager() {
    }

    /**
     * @return the stored notice, "" when there is none, null before init
     */
    public String getNoticeInfo() {
        Context context = UnionSDK.getInstance().getContext();
        return context == null ? null : PreferenceUtil.getString(context, NOTICE_INFO_KEY);
    }
}
