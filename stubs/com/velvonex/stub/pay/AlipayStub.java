// Stand-in for the Alipay app (a billing service, not rebuilt here): it opens nothing, takes no
// money and answers every order "not paid".
package com.velvonex.stub.pay;

import android.content.Context;

import com.velvonex.core.utils.LogUtil;

import java.util.HashMap;
import java.util.Map;

public class AlipayStub {

    /**
     * Like the Alipay app's pay call: blocks, then gives resultStatus ("9000" paid), memo and
     * result. This stand-in always gives "6001" (not paid).
     */
    public static Map<String, String> payV2(Context context, String orderInfo) {
        LogUtil.d("AlipayStub payV2 " + orderInfo + " -> not paid");
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "6001");
        result.put("memo", "支付宝未支付");
        result.put("result", "");
        return result;
    }
}
