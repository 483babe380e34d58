/*
 * Wraps the account server's HTTP API for a client SDK: each public method posts the caller's
 * parameter map to one endpoint and turns the JSON reply into a call on the supplied
 * UnionCallBack. Most requests go through HttpUtil with an OkHttp Callback and decode the reply
 * the same way: transport errors, non-200 statuses, bodies that fail to parse and replies whose
 * ret is not 1 each become onFailure with a message, while ret equal to 1 becomes onSuccess with a
 * method-specific payload. The shared instance holds no request state, so this class imposes no
 * call order. Activation and the static VIP payment report differ: they post themselves again
 * after a one-second pause instead of reporting some errors.
 */
package com.velvonex.core.httpServer;

import com.velvonex.core.common.bean.UserInfo;
import com.velvonex.core.interfaces.IAccountHelper;
import com.velvonex.core.interfaces.UnionCallBack;
import com.velvonex.core.server.login.LoginResponse;
import com.velvonex.core.server.share.ShareBean;
import com.velvonex.core.utils.BCallback;
import com.velvonex.core.utils.BHttpUtil;
import com.velvonex.core.utils.HttpUtil;
import com.velvonex.core.utils.LogUtil;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountHttpHelper implements IAccountHelper {
    /**
     * Lazily created single instance returned by getInstance; the constructor is private, so other
     * code can reach the helper only through that method.
     */
    private static AccountHttpHelper sInstance;

    private AccountHttpHelper() {
    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static AccountHttpHelper getInstance() {
        if (sInstance == null) {
            sInstance = new AccountHttpHelper();
        }
        return sInstance;
    }


    /**
     * Posts login parameters to the authorize endpoint; on ret 1 it builds a LoginResponse from
     * the reply's content object plus the account name taken from the request map.
     */
    @Override
    public void login(final Map<String, Object> params, final UnionCallBack<LoginResponse> unionCallBack) {
        HttpUtil.getInstance().post("https://auth.sdk-service.example/v1/authorize", params, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtil.w(e.toString());
                // An IOException from the transport, such as no connection or a timeout, reaches
                // the caller only as the fixed network-error text; the exception itself is only
                // logged.
                unionCallBack.onFailure("网络错误～");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                LogUtil.d("response = " + response.toString());
                // The body is read into a string once, before the status check, because an OkHttp
                // response body can be consumed only a single time; the JSON parse below works on
                // this copy.
                String body = response.body().string();

                // Only status 200 is parsed; any other status, including other 2xx codes, is
                // reported with the generic server-error text, and the status message is only
                // logged.
                if (response.code() == 200) {
                    try {
                        JSONObject object = new JSONObject(body);
                        // getInt throws JSONException when ret is absent or not numeric, which
                        // lands in the parse-error branch rather than the server-message branch.
                        int ret = object.getInt("ret");
                        if (ret == 1) {
                            JSONObject content = object.getJSONObject("content");
                            LoginResponse loginResponse = new LoginResponse();
                            // The account name is copied from the request parameters, not from the
                            // reply, so the caller must put union_user_account in the map; if it
                            // is absent the response carries null.
                            loginResponse.setUnionUserAccount((String) params.get("union_user_account"));
                            loginResponse.setAuthorizeCode(content.getString("authorize_code"));
                            // authorize_code and is_new_user are both required: a missing key or
                            // an is_new_user that isn't a boolean makes getString or getBoolean
                            // throw, and the caller sees the parse-error text instead of success.
                            loginResponse.setNewUser(content.getBoolean("is_new_user"));
                            LogUtil.d("UnionSDK login onSuccess");
                            unionCallBack.onSuccess(loginResponse);
                        } else {
                            // For any ret other than 1 the server's msg is passed through as is;
                            // if msg is missing, getString throws and the parse-error text is sent
                            // instead.
                            String msg = object.getString("msg");
                            unionCallBack.onFailure(msg);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        // Malformed JSON is printed and turned into the fixed parse-error message;
                        // no second request is made.
                        unionCallBack.onFailure("数据解释错误");
                    }

                } else {
                    String message = response.message();
                    LogUtil.d("server response message : " + message);
                    unionCallBack.onFailure("服务器出错了～");
                }
            }
        });
    }

    /**
     * Same status and ret handling as login, but success carries no data: onSuccess receives null,
     * so callers must not read the result value.
     */
    @Override
    public void register(Map<String, Object> params, final UnionCallBack unionCallBack) {
        HttpUtil.getInstance().post("https://auth.sdk-service.example/v1/register", params, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtil.w(e.toString());
                unionCallBack.onFailure("网络错误～");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                LogUtil.d("response = " + response.toString());
                String body = response.body().string();
                LogUtil.d("response body = " + body);
                if (response.code() == 200) {
                    try {
                        JSONObject object = new JSONObject(body);
                        int ret = object.getInt("ret");
                        if (ret == 1) {
                            unionCallBack.onSuccess(null);
                        } else {
                            String msg = object.getString("msg");
                            LogUtil.d("server response msg : " + msg);
                            unionCallBack.onFailure(msg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        unionCallBack.onFailure("数据解释错误");
                    }
                } else {
                    String message = response.message();
                    LogUtil.d("server response message : " + message);
                    unionCallBack.onFailure("服务器出错了～");
                }
            }
        });

    }

    /**
     * Posts to the abtest endpoint, which sits outside the v1 path used by the other methods; on
     * ret 1 the top-level integer content, for example 2, is boxed and passed to onSuccess as an
     * Integer.
     */
    public void abTest(Map<String, Object> params, final UnionCallBack unionCallBack) {
        HttpUtil.getInstance().post("https://auth.sdk-service.example/abtest", params, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtil.w(e.toString());
                unionCallBack.onFailure("网络错误～");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                LogUtil.d("response = " + response.toString());
                String body = response.body().string();
                LogUtil.d("response body = " + body);
                if (response.code() == 200) {
                    try {
                        JSONObject object = new JSONObject(body);
                        int ret = object.getInt("ret");
                        if (ret == 1) {
                            // Here content is read as a number rather than as an object as
                            // elsewhere, so a reply whose content is an object fails with the
                            // parse-error text.
                            int content = object.getInt("content");
                            unionCallBack.onSuccess(Integer.valueOf(content));
                        } else {
                            String msg = object.getString("msg");
                            LogUtil.d("server response msg : " + msg);
                            unionCallBack.onFailure(msg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        unionCallBack.onFailure("数据解释错误");
                    }
                } else {
                    String message = response.message();
                    LogUtil.d("server response message : " + message);
                    unionCallBack.onFailure("服务器出错了～");
                }
            }
        });

    }

    @Override
    public void sendAppDeviceInfo(Map<String, Object> params, UnionCallBack callBack) {

    }

    /**
     * Requests a server-generated account name and password; both content fields are required and
     * are copied into a new UserInfo handed to onSuccess.
     */
    @Override
    public void getRegisterInfo(Map<String, Object> params, final UnionCallBack<UserInfo> unionCallBack) {
        HttpUtil.getInstance().post("https://auth.sdk-service.example/v1/randomAccountPw", params, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtil.w(e.toString());
                unionCallBack.onFailure("网络错误～");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                LogUtil.d("response = " + response.toString());
                String body = response.body().string();
                if (response.code() == 200) {
                    try {
                        JSONObject object = new JSONObject(body);
                        int ret = object.getInt("ret");
                        if (ret == 1) {
                            JSONObject content = object.getJSONObject("content");
                            UserInfo userInfo = new UserInfo();
                            userInfo.setUserAccount(content.getString("union_user_account"));
                            userInfo.setPassword(content.getString("union_password_str"));
                            unionCallBack.onSuccess(userInfo);
                        } else {
                            String msg = object.getString("msg");
                            LogUtil.d("server response msg : " + msg);
                            unionCallBack.onFailure(msg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        unionCallBack.onFailure("数据解释错误");
                    }
                } else {
                    String message = response.message();
                    LogUtil.d("server response message : " + message);
                    unionCallBack.onFailure("服务器出错了～");
                }
            }
        });

    }

    /**
     * Reads the is_bind flag from the reply's content object and delivers it to the caller as a
     * Boolean once ret is 1.
     */
    @Override
    public void checkBindTel(Map<String, Object> params, final UnionCallBack<Boolean> unionCallBack) {
        HttpUtil.getInstance().post("https://auth.sdk-service.example/v1/checkTelBind", params, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtil.w(e.toString());
                unionCallBack.onFailure("网络错误～");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                LogUtil.d("response = " + response.toString());
                String body = response.body().string();
                LogUtil.d("response body = " + body);
                if (response.code() == 200) {
                    try {
                        JSONObject object = new JSONObject(body);
                        int ret = object.getInt("ret");
                        if (ret == 1) {
                            JSONObject content = object.getJSONObject("content");
                            int is_bind = content.getInt("is_bind");
                            // Only the exact value 1 maps to true; 0, 2 or any other integer maps
                            // to false, while a missing or non-numeric is_bind goes to the
                            // parse-error branch.
                            if (is_bind == 1) {
                                unionCallBack.onSuccess(true);
                            } else {
                                unionCallBack.onSuccess(false);
                            }
                        } else {
                            String msg = object.getString("msg");
                            unionCallBack.onFailure(msg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        unionCallBack.onFailure("数据解释错误");
                    }
                } else {
                    String message = response.message();
                    LogUtil.d("server response message : " + message);
                    unionCallBack.onFailure("服务器出错了～");
                }
            }
        });

    }

    /**
     * Like register, success carries null and a ret other than 1 forwards the server msg
     * unchanged.
     */
    @Override
    public void bindTel(Map<String, Object> params, final UnionCallBack unionCallBack) {
        HttpUtil.getInstance().post("https://auth.sdk-service.example/v1/bindTel", params, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtil.w(e.toString());
                unionCallBack.onFailure("网络错误～");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                LogUtil.d("response = " + response.toString());
                String body = response.body().string();
                LogUtil.d("response body = " + body);
                if (response.code() == 200) {
                    try {
                        JSONObject object = new JSONObject(body);
                        int ret = object.getInt("ret");
                        if (ret == 1) {
                            unionCallBack.onSuccess(null);
                        } else {
                            String msg = object.getString("msg");
                            unionCallBack.onFailure(msg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        unionCallBack.onFailure("数据解释错误");
                    }
                } else {
                    String message = response.message();
                    LogUtil.d("server response message : " + message);
                    unionCallBack.onFailure("服务器出错了～");
                }
            }
        });

    }

    /**
     * Posts to the verification-code endpoint with a null result on success; its non-200 text is
     * worded slightly differently from the other methods' server-error message, which matters if
     * callers compare message strings.
     */
    @Override
    public void requestSMSCode(Map<String, Object> params, final UnionCallBack unionCallBack) {
        HttpUtil.getInstance().post("https://auth.sdk-service.example/v1/verifyCode", params, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtil.w(e.toString());
                unionCallBack.onFailure("网络错误～");

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                LogUtil.d("response = " + response.toString());
                String body = response.body().string();
                LogUtil.d("response body = " + body);
                if (response.code() == 200) {
                    try {
                        JSONObject object = new JSONObject(body);
                        int ret = object.getInt("ret");
                        if (ret == 1) {
                            unionCallBack.onSuccess(null);
                        } else {
                            String msg = object.getString("msg");
                            unionCallBack.onFailure(msg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        unionCallBack.onFailure("数据解释错误");
                    }
                } else {
                    String message = response.message();
                    LogUtil.d("server response message : " + message);
                    unionCallBack.onFailure("服务器错误～");
                }
            }
        });
    }

    @Override
    public void registerOrLoginByTelAndVerifyCode(Map<String, Object> params, UnionCallBack<LoginResponse> callBack) {

    }

    @Override
    public void verifyPhoneDuplicate(Map<String, Object> params, UnionCallBack unionCallBack) {

    }

    @Override
    public void registerByPassword(Map<String, Object> map, UnionCallBack<LoginResponse> callBack) {

    }

    @Override
    public void getQrCode(Map<String, Object> params, UnionCallBack<String> callBack) {

    }

    @Override
    public void registerOrLoginByVerifyCode(Map<String, Object> params, UnionCallBack<LoginResponse> callBack) {

    }

    public void checkSMSCode(Map<String, Object> params) {
        HttpUtil.getInstance().post("https://auth.sdk-service.example/v1/?", params, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtil.w(e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                LogUtil.d("response = " + response.toString());
                LogUtil.d("response body = " + response.body().string());
            }
        });
    }

    /**
     * Same null-on-success contract as register; the fields in params are sent unchanged, since
     * this class adds none of its own.
     */
    @Override
    public void resetPassword(Map<String, Object> params, final UnionCallBack unionCallBack) {
        HttpUtil.getInstance().post("https://auth.sdk-service.example/v1/resetPassword", params, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtil.w(e.toString());
                unionCallBack.onFailure("网络错误～");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                LogUtil.d("response = " + response.toString());
                String body = response.body().string();
                LogUtil.d("response body = " + body);
                if (response.code() == 200) {
                    try {
                        JSONObject object = new JSONObject(body);
                        int ret = object.getInt("ret");
                        if (ret == 1) {
                            unionCallBack.onSuccess(null);
                        } else {
                            String msg = object.getString("msg");
                            unionCallBack.onFailure(msg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        unionCallBack.onFailure("数据解释错误");
                    }
                } else {
                    String message = response.message();
                    LogUtil.d("server response message : " + message);
                    unionCallBack.onFailure("服务器出错了～");
                }
            }
        });
    }

    /**
     * Follows the register pattern: null on success, the server msg on a ret other than 1, and
     * fixed texts for transport, parse and status errors.
     */
    @Override
    public void forgetPassword(Map<String, Object> params, final UnionCallBack unionCallBack) {
        HttpUtil.getInstance().post("https://auth.sdk-service.example/v1/forgetPassword", params, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtil.w(e.toString());
                unionCallBack.onFailure("网络错误～");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                LogUtil.d("response = " + response.toString());
                String body = response.body().string();
                LogUtil.d("response body = " + body);
                if (response.code() == 200) {
                    try {
                        JSONObject object = new JSONObject(body);
                        int ret = object.getInt("ret");
                        if (ret == 1) {
                            unionCallBack.onSuccess(null);
                        } else {
                            String msg = object.getString("msg");
                            LogUtil.d("server response msg : " + msg);
                            unionCallBack.onFailure(msg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        unionCallBack.onFailure("数据解释错误");
                    }
                } else {
                    String message = response.message();
                    LogUtil.d("server response message : " + message);
                    unionCallBack.onFailure("服务器出错了～");
                }
            }
        });
    }

    /**
     * Builds a ShareBean from content. Unlike the other methods it reads fields with optString, so
     * a missing id, game_name, content or share_url becomes an empty string rather than a parse
     * failure; only a missing content object, ret or failure msg still throws.
     */
    public void getShareInfo(Map<String, Object> params, final UnionCallBack unionCallBack) {
        HttpUtil.getInstance().post("https://auth.sdk-service.example/v1/shareInfo", params, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtil.w(e.toString());
                unionCallBack.onFailure("网络错误～");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                LogUtil.d("response = " + response.toString());
                String body = response.body().string();
                LogUtil.d("response body = " + body);
                if (response.code() == 200) {
                    try {
                        JSONObject object = new JSONObject(body);
                        int ret = object.getInt("ret");
                        if (ret == 1) {
                            JSONObject content = object.getJSONObject("content");
                            ShareBean shareBean = new ShareBean();
                            shareBean.setId(content.optString("id"));
                            shareBean.setGame_name(content.optString("game_name"));
                            shareBean.setContent(content.optString("content"));
                            shareBean.setShare_url(content.optString("share_url"));
                            unionCallBack.onSuccess(shareBean);
                        } else {
                            String msg = object.getString("msg");
                            unionCallBack.onFailure(msg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        unionCallBack.onFailure("数据解释错误");
                    }
                } else {
                    String message = response.message();
                    LogUtil.d("server response message : " + message);
                    unionCallBack.onFailure("服务器出错了～");
                }
            }
        });
    }

    /**
     * 重新激活，最终结果成功 or 失败。<br/>
     * 联网错误会在内部递归调用，不会把错误回传
     */
    public void activate(final Map<String, Object> params, final UnionCallBack unionCallBack) {
        // Every attempt posts the same params map to the activation endpoint; a retry calls
        // activate again, which issues a fresh request with a new anonymous Callback rather than
        // reusing the failed call.
        HttpUtil.getInstance().post("https://auth.sdk-service.example/v1/activeAccept", params, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtil.w(e.toString());
                LogUtil.d("activate 网络错误～");
                try {
                    // The one-second sleep runs on the thread that delivered the callback, holding
                    // that thread before the next attempt; an interrupt is printed and the retry
                    // still happens.
                    Thread.sleep(1 * 1000);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();

                }
                activate(params, unionCallBack);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                LogUtil.d("response = " + response.toString());
                String body = response.body().string();
                LogUtil.d("response body = " + body);
                if (response.code() == 200) {
                    try {
                        JSONObject object = new JSONObject(body);
                        int ret = object.getInt("ret");
                        // ret 1 is a final success and any other ret is a final failure with the
                        // server msg, never retried; only transport errors, unparsable bodies and
                        // non-200 statuses loop. Example: a timeout, then a 500, then 200 with ret
                        // 1 gives three posts, two one-second pauses and a single onSuccess.
                        if (ret == 1) {
                            LogUtil.d("activate success");
                            unionCallBack.onSuccess(null);
                        } else {
                            String msg = object.getString("msg");
                            unionCallBack.onFailure(msg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        LogUtil.d("activate 数据解释错误～");
                        try {
                            Thread.sleep(1 * 1000);
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        }
                        // A body that is not valid JSON, lacks ret, or lacks msg when ret is not 1
                        // is retried just like a network error rather than reported.
                        activate(params, unionCallBack);
                    }
                } else {
                    String message = response.message();
                    LogUtil.d("server response message : " + message);
                    LogUtil.d("activate 服务器出错了～");
                    try {
                        Thread.sleep(1 * 1000);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                    // Non-200 statuses are retried too; every branch that ends the loop makes one
                    // callback call, so the caller hears at most once per activate call chain.
                    activate(params, unionCallBack);
                }
            }
        });
    }

    //大额充值结果上报
    public static void velvonexVipPayRecord(final Map<String, Object> params, final UnionCallBack unionCallBack) {
        // Reports a VIP payment record through BHttpUtil, whose BCallback hands over the body as a
        // string with no status code, so any reply reaching onResponse is parsed; being static, it
        // needs no getInstance call.
        BHttpUtil.getInstance().post("https://auth.sdk-service.example/v1/VipPay/recordVelvonexParams", params, new BCallback() {
            @Override
            public void onFailure(IOException e) {
                LogUtil.w(e.toString());
                LogUtil.d("vipPayRecord 网络错误～");
                try {
                    Thread.sleep(1 * 1000);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                // Transport failures are not reported; after a one-second pause on the callback
                // thread the same params are posted again, as in activate.
                velvonexVipPayRecord(params, unionCallBack);
            }

            @Override
            public void onResponse(String string) {
                LogUtil.d("大额支付上报返回 " + string);
                try {
                    JSONObject object = new JSONObject(string);
                    // optInt and optString fall back to 0 and an empty string, so a reply missing
                    // ret fails with an empty message instead of throwing.
                    int ret = object.optInt("ret");
                    String msg = object.optString("msg");
                    if (ret == 1) {
                        // Success needs both ret 1 and msg exactly success; for example ret 1 with
                        // msg ok calls onFailure with ok.
                        if (msg.equals("success")) {
                            unionCallBack.onSuccess(msg);
                        } else {
                            unionCallBack.onFailure(msg);
                        }
                    } else {
                        unionCallBack.onFailure(msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    unionCallBack.onFailure(e.getMessage());
                    // When the body isn't valid JSON, the caller first receives onFailure with the
                    // parser's message and then the same report is posted again with the same
                    // callback.
                    velvonexVipPayRecord(params, unionCallBack);
                }
            }
        });
    }
}
