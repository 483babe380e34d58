/*
 * Shows a product's name and price and lets the user pay by one of two methods, reporting each
 * step as an EventMessage through ObserverManager (open, method chosen, close, success). Payment
 * data arrives as serialized PayInfo and UnionUserInfo extras, and the outer result listener is
 * read from UnionSDK.sPayInnerCallback. Each pay call gets two callbacks: a result callback, and
 * an OrderPayCallback whose success records the chosen method in mCurrentPayType. onResume reads
 * that field when the user comes back. For WeChat it hides the page and queries the order status
 * before finishing; for Alipay it just finishes.
 */
package com.velvonex.darkhorse_ui.pay;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velvonex.core.UnionSDK;
import com.velvonex.core.common.analysis.AnalysisManager;
import com.velvonex.core.common.bean.PayInfo;
import com.velvonex.core.common.bean.UnionUserInfo;
import com.velvonex.core.interfaces.UnionCallBack;
import com.velvonex.core.server.observer.EventMessage;
import com.velvonex.core.server.observer.ObserverManager;
import com.velvonex.core.server.pay.PayManager;
import com.velvonex.core.utils.LogUtil;
import com.velvonex.core.utils.UiUtil;
import com.velvonex.darkhorse_res.R;
import com.velvonex.darkhorse_ui.activity.BaseActivity;

/**
 * 图文界面支付选择页面
 *
 */
public class NativePayActivity extends BaseActivity implements View.OnClickListener {

    private ImageView mPayClose;
    /**
     * Intent extra keys a caller uses to pass the PayInfo and UnionUserInfo; initView reads both.
     */
    public static final String PAY_INFO = "pay_info";
    public static final String PAY_USER_INFO = "pay_user_info";
    private TextView mTvPrice;
    private TextView mTvProductName;
    private RelativeLayout mRlAlipay;
    private RelativeLayout mRlWechatPay;
    private PayInfo mPayInfo;
    private UnionUserInfo mUnionUserInfo;
    private UnionCallBack mUnionCallBack;

    /**
     * Stays NONE until an order callback succeeds, so onResume leaves the page open while no order
     * has been placed or when placing one failed.
     */
    private NativePayType mCurrentPayType = NativePayType.NONE;
    private RelativeLayout mRlNativeRoot;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ObserverManager.getInstance().notifyObservers(new EventMessage("sdk_pay_open", this));
    }

    @Override
    protected void initVariable() {
        // Sets the layout, which has to happen before initView looks up its views.
        setContentView(R.layout.darkhorse_activity_native_pay);
    }

    @Override
    protected void initView() {
        mPayInfo = (PayInfo) getIntent().getSerializableExtra(PAY_INFO);
        mUnionUserInfo = (UnionUserInfo) getIntent().getSerializableExtra(PAY_USER_INFO);
        mTvPrice = findViewById(R.id.darkhorse_tv_pay_price);
        mTvProductName = findViewById(R.id.darkhorse_native_product_pay);
        mRlAlipay = findViewById(R.id.darkhorse_rl_alipay);
        mRlWechatPay = findViewById(R.id.darkhorse_rl_wechat);
        mPayClose = findViewById(R.id.darkhorse_img_native_close);
        mRlNativeRoot = findViewById(R.id.rl_native_pay_root);

        // Captured once here; the pay result callbacks below forward to this listener.
        mUnionCallBack = UnionSDK.sPayInnerCallback;
        // A missing PayInfo leaves the layout's default texts in place.
        if (mPayInfo != null) {
            mTvProductName.setText(mPayInfo.getProduct_name());
            // The total charge is divided by 100 for display, e.g. 1990 shows as ￥19.9 and 100 as
            // ￥1.0.
            mTvPrice.setText("￥" + (mPayInfo.getTotal_charge() / 100f));
        }
    }

    @Override
    protected void initListener() {
        mRlWechatPay.setOnClickListener(this);
        mRlAlipay.setOnClickListener(this);
        mPayClose.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (mRlAlipay == v) {
            //支付宝支付
            alipay();
        } else if (mRlWechatPay == v) {
            //微信支付
            wechatPay();
        } else if (mPayClose == v) {
            // The close button and the back key both post sdk_pay_close before the page goes away.
            ObserverManager.getInstance().notifyObservers(new EventMessage("sdk_pay_close", this));
            finish();
        }
    }

    /**
     * 物理按键监听
     */
    @Override
    public void onBackPressed() {
        // Unlike the close button, the base back handling runs first and the close event follows
        // it.
        super.onBackPressed();
        LogUtil.d("onBackPressed");
        ObserverManager.getInstance().notifyObservers(new EventMessage("sdk_pay_close", this));
    }

    /**
     * 支付宝支付
     */
    private void alipay() {
        ObserverManager.getInstance().notifyObservers(new EventMessage("sdk_pay_alipay", this));
        // The same value 1 is set on the PayInfo and passed to pay as the type.
        mPayInfo.setPay_type(1);
        PayManager.getInstance().pay(this, mPayInfo,
                1, new UnionCallBack() {
                    @Override
                    public void onSuccess(Object data) {
                        // Alipay's result reaches the outer listener here and also completes the
                        // page through paySuccess.
                        mUnionCallBack.onSuccess(data);
                        paySuccess();
                    }

                    @Override
                    public void onFailure(String errMsg) {
                        mUnionCallBack.onFailure(errMsg);
                    }
                }, new OrderPayCallback(NativePayType.Alipay));
    }

    private void wechatPay() {
        ObserverManager.getInstance().notifyObservers(new EventMessage("sdk_pay_weixin", this));
        // WeChat uses PAY_TYPE_WECHAT in both places. Its result goes straight to
        // mUnionCallBack, so paySuccess runs only from the status query in onResume.
        mPayInfo.setPay_type(PayManager.PAY_TYPE_WECHAT);
        PayManager.getInstance().pay(this, mPayInfo,
                PayManager.PAY_TYPE_WECHAT, mUnionCallBack, new OrderPayCallback(NativePayType.Wechat));

    }

    /**
     * Reports whether the order step of a pay call succeeded; only success stores its method in
     * mCurrentPayType for onResume to act on.
     */
    class OrderPayCallback implements UnionCallBack {
        private NativePayType nativePayType;

        public OrderPayCallback(NativePayType nativePayType) {
            this.nativePayType = nativePayType;
        }

        @Override
        public void onSuccess(Object o) {
            LogUtil.d("OrderPayCallback:onSuccess");
            mCurrentPayType = nativePayType;
            orderFinish();
        }

        @Override
        public void onFailure(String errMsg) {
            LogUtil.d("OrderPayCallback:onFailure " + errMsg);
            orderFinish();
        }

        private void orderFinish() {
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the first; while mCurrentPayType is still NONE neither
        // branch applies.
        if (mCurrentPayType == NativePayType.Wechat) {
            // The page stays hidden while the status query is in flight, and every outcome either
            // calls paySuccess or finishes.
            mRlNativeRoot.setVisibility(View.INVISIBLE);
            PayManager.getInstance().queryOrderPayStatus(this, new UnionCallBack<Boolean>() {
                @Override
                public void onSuccess(Boolean isSuc) {
                    if (isSuc) {
                        paySuccess();
                    } else {
                        finish();
                    }
                }

                @Override
                public void onFailure(String errMsg) {
                    finish();
                }
            });
        } else if (mCurrentPayType == NativePayType.Alipay) {
            // For Alipay, coming back to this page closes it; success handling is left to the pay
            // result callback set up in alipay.
            finish();
        }
    }

    /**
     * Shared success path: records the completed payment for analytics, shows a toast, posts
     * sdk_pay_success and closes the page.
     */
    private void paySuccess() {
        AnalysisManager.newInstance().payComplete(mPayInfo);
        UiUtil.showShortToast(this, "支付成功");
        ObserverManager.getInstance().notifyObservers(new EventMessage("sdk_pay_success", this));
        finish();
    }

    private enum NativePayType {
        NONE, Wechat, Alipay
    }
}
