// Stand-in for the WeChat app (a billing service, not rebuilt here): the pay request opens nothing
// and reports nothing, so the order stays unpaid and only the server's order status tells.
package com.velvonex.stub.pay;

import android.content.Context;

import com.velvonex.core.utils.LogUtil;

public class WechatStub {

    /** Like the WeChat app's pay request: hands the order over; no result comes back here. */
    public static void sendPayReq(Context context, String payData) {
        LogUtil.d("WechatStub sendPayReq " + payData + " -> nothing opened");
    }
}
