/*
 * Fetches the floating-tab configuration from the user-center server and hands the caller a list
 * of TabBean objects or an error text through UnionCallBack. A lazily created single instance
 * posts the caller's params through HttpUtil. The OkHttp callback then parses the reply. Only an
 * HTTP 200 whose JSON has ret equal to 1 counts as success: its content array becomes the list,
 * and a locally built share tab is added when share settings are stored. Every other outcome calls
 * onFailure exactly once.
 */
package com.velvonex.usercenter.internal;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.velvonex.core.UnionSDK;
import com.velvonex.core.interfaces.UnionCallBack;
import com.velvonex.core.utils.LogUtil;
import com.velvonex.core.utils.PreferenceUtil;
import com.velvonex.usercenter.bean.TabBean;
import com.velvonex.usercenter.util.HttpUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class HttpRequest {

    private static HttpRequest sInstance;

    private HttpRequest() {

    }

    /**
     * Created on the first call and reused after that; the class keeps no other state.
     */
    public static HttpRequest getInstance() {
        if (sInstance == null) {
            sInstance = new HttpRequest();
        }

        return sInstance;
    }

    public void getFloatingTabInfo(Map<String, Object> params, final UnionCallBack<ArrayList<TabBean>> unionCallBack) {
        HttpUtil.getInstance().post("https://authorize.sdk-host.example/v1/userCenter/getFloatingTabInfo", params, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Transport failures are logged, and the caller gets a fixed network-error text
                // rather than the exception.
                LogUtil.w(e.toString());
                unionCallBack.onFailure("网络错误～");
            }

            @Override
            public void onResponse(Call call, Response response) {
                LogUtil.d("response = " + response.toString());
                // If reading the body fails, the exception is only printed and body stays null for
                // the steps below.
                String body = null;
                try {
                    body = response.body().string();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                LogUtil.d("-------------response body = " + body);
                if (response.code() == 200) {
                    // A missing ret, content or msg field, or a body that is not JSON, throws here
                    // and ends in the catch, which reports the generic server-error text.
                    try {
                        JSONObject bodyJson = new JSONObject(body);
                        int ret = bodyJson.getInt("ret");
                        if (ret == 1) {
                            JSONArray content = bodyJson.getJSONArray("content");
                            ArrayList<TabBean> tabLists = new ArrayList<>();
                            Gson gson = new Gson();

                            // Each array element is turned back into a JSON string and mapped by
                            // Gson onto TabBean, so the list keeps the server's order.
                            for (int i = 0; i < content.length(); i++) {
                                TabBean tabBean = gson.fromJson(content.get(i).toString(), TabBean.class);
                                tabLists.add(tabBean);
                            }

                            //如果分享有配置信息，要手动添加一个分享的TaB
                            String shareInfo = PreferenceUtil.getString(UnionSDK.getInstance().getContext(),"shareInfo");
                            // The share tab is added last, only when the stored shareInfo
                            // preference is non-empty. It carries an empty url and a tab_point of
                            // 0.
                            if (!TextUtils.isEmpty(shareInfo)){
                                TabBean tabBean = new TabBean();
                                tabBean.setText("分享");
                                tabBean.setUrl("");
                                tabBean.setImage_name("usercenter_button_share");
                                tabBean.setEvent("sdk_user_share");
                                tabBean.setTab_point(0);
                                tabLists.add(tabBean);
                            }

                            unionCallBack.onSuccess(tabLists);
                        } else {
                            String msg = bodyJson.getString("msg");
                            LogUtil.d("server response msg : " + msg);
                            unionCallBack.onFailure(msg);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        unionCallBack.onFailure("服务器出错了～");
                    }
                } else {
                    // The HTTP status message is only logged; the caller always gets the fixed
                    // server-error text for non-200 codes.
                    String message = response.message();
                    LogUtil.d("server response message : " + message);
                    unionCallBack.onFailure("服务器出错了～");
                }
            }
        });
    }
}
