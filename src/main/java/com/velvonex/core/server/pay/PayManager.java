/*
 * Runs a payment in two steps: it posts the order to the server, then hands the returned pay data
 * to the WeChat or Alipay client. Alipay's answer comes from its blocking call. For WeChat, the
 * result callback is parked in mPendingResultCb and answered only when queryOrderPayStatus later
 * asks the server about the last order. Each successful order overwrites mOrderId and
 * mPendingResultCb, so only the latest order can be queried.
 */
package com.velvonex.core.server.pay;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.velvonex.core.UnionSDK;
import com.velvonex.core.common.bean.PayInfo;
import com.velvonex.core.common.bean.UnionUserInfo;
import com.velvonex.core.interfaces.UnionCallBack;
import com.velvonex.core.utils.BCallback;
import com.velvonex.core.utils.BHttpUtil;
import com.velvonex.core.utils.LogUtil;
import com.velvonex.core.utils.UiUtil;
import com.velvonex.stub.pay.AlipayStub;
import com.velvonex.stub.pay.WechatStub;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 支付：在服务器下单，再把订单交给支付渠道（1 支付宝，33 微信）。
 * Callbacks run on the main thread.
 */
public class PayManager {

    //微信；其他（支付宝 1）走支付宝
    public static final int PAY_TYPE_WECHAT = 33;

    private static final String CREATE_ORDER_URL = "https://api.sdk.example/v1/pay/createOrder";
    private static final String ORDER_STATUS_URL = "https://api.sdk.example/v1/pay/orderStatus";

    private static PayManager sInstance;

    //最近一次创建的订单
    private String mOrderId;

    //微信不回结果，由订单状态查询回调给它
    private UnionCallBack mPendingResultCb;

    private PayManager() {
    }

    public static PayManager getInstance() {
        if (sInstance == null) {
            sInstance = new PayManager();
        }
        return sInstance;
    }

    /**
     * H5 页面发起的支付，json 字段名与 PayInfo 相同
     */
    public void payPlatform(Context context, int payType, JSONObject json, UnionCallBack cb) {
        // Gson drops keys that match no PayInfo field and leaves missing ones at their defaults.
        // No order callback is passed, so this caller learns only the channel result.
        PayInfo payInfo = new Gson().fromJson(json.toString(), PayInfo.class);
        pay(context, payInfo, payType, cb, null);
    }

    /**
     * orderCb hears the order id or the server's message; resultCb hears the channel's answer.
     */
    public void pay(final Context context, PayInfo payInfo, final int payType, final UnionCallBack resultCb, final UnionCallBack orderCb) {
        LogUtil.d("PayManager pay " + payType + " " + payInfo);
        payInfo.setPay_type(payType);
        Map<String, Object> params = new HashMap<>();
        UnionUserInfo userInfo = UnionSDK.getInstance().getUserInfo();
        // Without user info, the token and user id are left out of the request rather than failing
        // here.
        if (userInfo != null) {
            params.put("access_token", userInfo.getAccess_token());
            params.put("union_user_id", userInfo.getUnion_user_id());
        }
        params.put("pay_type", payType);
        params.put("cp_order_id", payInfo.getCp_order_id());
        params.put("product_id", payInfo.getProduct_id());
        params.put("product_name", payInfo.getProduct_name());
        params.put("total_charge", payInfo.getTotal_charge());
        params.put("union_extend", payInfo.getUnion_extend());
        post(CREATE_ORDER_URL, params, new UnionCallBack<JSONObject>() {
            @Override
            public void onSuccess(JSONObject content) {
                final String orderId = content.optString("order_id");
                final String payData = content.optString("pay_data");
                // Set before the channel starts, so a query made during this payment asks about
                // this order.
                mOrderId = orderId;
                // For Alipay the pending callback is cleared, so a later query cannot answer this
                // payment's resultCb a second time.
                mPendingResultCb = payType == PAY_TYPE_WECHAT ? resultCb : null;
                success(orderCb, orderId);
                if (payType == PAY_TYPE_WECHAT) {
                    WechatStub.sendPayReq(context, payData);
                    return;
                }
                //支付宝的调用会阻塞，放到子线程
                new Thread(() -> {
                    // The map is read back on the main thread. Any resultStatus other than "9000",
                    // including a missing one, becomes a failure carrying the memo text.
                    final Map<String, String> result = AlipayStub.payV2(context, payData);
                    UiUtil.runOnMain(() -> {
                        if ("9000".equals(result.get("resultStatus"))) {
                            success(resultCb, orderId);
                        } else {
                            failure(resultCb, result.get("memo"));
                        }
                    });
                }).start();
            }

            @Override
            public void onFailure(String msg) {
                // A failed order reaches both callbacks with the same message, so a caller that
                // passed both hears it twice.
                failure(orderCb, msg);
                failure(resultCb, msg);
            }
        });
    }

    /**
     * 查询最近一次订单是否已支付；微信的结果也在这里交给支付回调
     */
    public void queryOrderPayStatus(Context context, final UnionCallBack<Boolean> cb) {
        // Both values are taken and the pending callback cleared before the request, so a second
        // query made meanwhile finds no callback and a WeChat result is reported once.
        final String orderId = mOrderId;
        final UnionCallBack resultCb = mPendingResultCb;
        mPendingResultCb = null;
        // Empty when no order was made in this run or the server sent no order_id; then only cb is
        // told.
        if (TextUtils.isEmpty(orderId)) {
            failure(cb, "没有订单");
            return;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("order_id", orderId);
        post(ORDER_STATUS_URL, params, new UnionCallBack<JSONObject>() {
            @Override
            public void onSuccess(JSONObject content) {
                // A missing paid field reads as false, so both callbacks then hear the order as
                // unpaid.
                boolean paid = content.optBoolean("paid");
                LogUtil.d("order " + orderId + " paid = " + paid);
                success(cb, paid);
                if (paid) {
                    success(resultCb, orderId);
                } else {
                    failure(resultCb, "未支付");
                }
            }

            @Override
            public void onFailure(String msg) {
                failure(cb, msg);
                failure(resultCb, msg);
            }
        });
    }

    /**
     * ret 1 gives content, else the server's msg; BHttpUtil answers on the main thread.
     */
    private void post(final String url, Map<String, Object> params, final UnionCallBack<JSONObject> cb) {
        BHttpUtil.getInstance().post(url, params, new BCallback() {
            @Override
            public void onResponse(String response) {
                LogUtil.d(url + ":" + response);
                try {
                    final JSONObject obj = new JSONObject(response);
                    final JSONObject content = obj.optJSONObject("content");
                    // Success needs both ret == 1 and a content object; for example
                    // {"ret":1,"content":null} goes to onFail with an empty msg.
                    if (obj.optInt("ret") == 1 && content != null) {
                        cb.onSuccess(content);
                    } else {
                        onFail(obj.optString("msg"));
                    }
                } catch (Exception e) {
                    // A body that is not JSON ends here and becomes a generic data-error failure.
                    e.printStackTrace();
                    onFail("数据异常");
                }
            }

            @Override
            public void onFailure(IOException e) {
                LogUtil.d(url + ":onFailure " + e);
                onFail("网络异常");
            }

            private void onFail(String msg) {
                cb.onFailure(msg);
            }
        });
    }


    /**
     * Null callbacks are skipped, which lets pay run with a null orderCb and lets a query run with
     * no pending WeChat callback.
     */
    private static void success(UnionCallBack cb, Object o) {
        if (cb != null) {
            cb.onSuccess(o);
        }
    }

    private static void failure(UnionCallBack cb, String msg) {
        if (cb != null) {
            cb.onFailure(msg);
        }
    }

    /**
     * 支付结果回调给游戏
     */
    public static class PayInnerCallback implements UnionCallBack {

        private UnionCallBack mCallBack;

        public PayInnerCallback(UnionCallBack callBack) {
            mCallBack = callBack;
        }

        @Override
        public void onSuccess(Object o) {
            LogUtil.d("PayInnerCallback onSuccess " + o);
            // Goes through the null-safe helper, so a null game callback only logs.
            success(mCallBack, o);
        }

        @Override
        public void onFailure(String msg) {
            LogUtil.d("PayInnerCallback onFailure " + msg);
            failure(mCallBack, msg);
        }
    }
}
