/*
 * Sends the app id, the package name and the md5 of the first signing certificate to the server's
 * verifySign endpoint through HttpUtil. A reply with ret 1 is logged as success, any other ret
 * shows the server's msg as a toast, and a body that cannot be parsed shows a generic failure
 * toast. Network errors are only logged.
 */
package com.velvonex.core.action;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.velvonex.core.common.bean.SdkInfo;
import com.velvonex.core.utils.EncryptUtil;
import com.velvonex.core.utils.HttpUtil;
import com.velvonex.core.utils.LogUtil;
import com.velvonex.core.utils.UiUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 签名校验：应用签名证书的 md5 交给服务器校验，校验不通过时提示并记录日志
 */
public class VerifyAction {

    public static void verifySign(final Context context) {
        // The callback runs after this method returns, so it holds only the application context.
        final Context appContext = context.getApplicationContext();
        Map<String, Object> params = new HashMap<>();
        params.put("app_id", SdkInfo.getInstance().getAppId());
        params.put("package_name", appContext.getPackageName());
        // An unsigned package, or a failed package lookup, sends an empty sign.
        params.put("sign", getSignMd5(appContext));
        HttpUtil.getInstance().post("https://api.sdk.example/v1/OauthNew/verifySign", params, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtil.e("verifySign 网络错误～ " + e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // string() reads the whole body, and an IOException here propagates out of
                // onResponse.
                String body = response.body().string();
                try {
                    JSONObject object = new JSONObject(body);
                    // getInt throws JSONException when ret is missing or not numeric, which leads
                    // to the parse-error branch.
                    if (object.getInt("ret") == 1) {
                        LogUtil.d("verifySign success");
                    } else {
                        // optString gives an empty message when msg is absent, so the toast can be
                        // blank.
                        String msg = object.optString("msg");
                        LogUtil.e("verifySign fail: " + msg);
                        UiUtil.showShortToast(appContext, msg);
                    }
                } catch (JSONException e) {
                    LogUtil.e("verifySign 数据解释错误 " + body);
                    UiUtil.showShortToast(appContext, "签名校验失败");
                }
            }
        });
    }

    /**
     * @return md5 of the first signing certificate, or "" when the package has none
     */
    private static String getSignMd5(Context context) {
        try {
            // GET_SIGNATURES fills info.signatures. Only the first certificate is hashed, taken as
            // its hex char string.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signatures = info.signatures;
            if (signatures != null && signatures.length > 0) {
                return EncryptUtil.md5(signatures[0].toCharsString());
            }
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.e(e.toString());
        }
        return "";
    }
}
