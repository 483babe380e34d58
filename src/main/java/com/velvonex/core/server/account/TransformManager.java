/*
 * Moves a user from an older app id to the current app through a chain of server calls, driven by
 * a JSON cache file on external storage. verifyTransferAppId fetches the candidate old app ids.
 * processArray looks each one up in the cache through readInfoFileWithKey and posts the users it
 * finds to requestTransferSwitch. The server's chosen app id is then read back from the cache and
 * handed to the callback as a LoginInfo. With that LoginInfo, callers can use requestInheritInfo
 * to get the decrypted account and password, updateTransferStatus to report the server and role,
 * and removeCacheOrder to delete the cache entry. Every step reports through an optional
 * UnionCallBack, and many failures carry a null message.
 */
package com.velvonex.core.server.account;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.velvonex.core.action.UiAction;
import com.velvonex.core.common.bean.LoginInfo;
import com.velvonex.core.interfaces.UnionCallBack;
import com.velvonex.core.utils.BCallback;
import com.velvonex.core.utils.BHttpUtil;
import com.velvonex.core.utils.EncryptUtil;
import com.velvonex.core.utils.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransformManager {

    /**
     * The cache file sits at the external storage root under YSDK_CACHE_DIR_NAME and then
     * SAVE_YSDK_CACHE_NAME. It holds one JSON object keyed by old app id, and each value is the
     * JSON of a LoginInfo.
     */
    private static final String SAVE_YSDK_CACHE_NAME = "save_ysdk_cache_name.json";
    private static final String YSDK_CACHE_DIR_NAME = ".dalan";


    /**
     * 1、向服务器请求 验证 渠道，获取需要转移用户
     */

    public static void verifyTransferAppId(final Context context, final UnionCallBack cb) {
        Map<String, Object> postMapData = new HashMap<>();
        BHttpUtil.getInstance().post("https://api.sdk.example/v1/OauthNew/ysdkAppIds", postMapData, new BCallback() {

            @Override
            public void onResponse(String response) {
                LogUtil.d("verifyTransferAppId:" + response);

                if (!TextUtils.isEmpty(response)) {
                    try {
                        JSONObject obj = new JSONObject(response);
                        int ret = obj.optInt("ret");
                        String msg = obj.optString("msg");

                        if (ret == 1) {
                            JSONObject content = obj.optJSONObject("content");
                            if (content != null) {
                                // old_app_id arrives as a string that holds a JSON array, so it is
                                // read with optString and parsed a second time. A missing field
                                // gives "", the JSONArray constructor throws on it, and the catch
                                // reports 数据异常.
                                String data = content.optString("old_app_id");
                                JSONArray jsonArray = new JSONArray(data);
                                LogUtil.d("array:" + jsonArray);

                                // From here processArray issues the next request itself; cb hears
                                // of success only from requestTransferSwitch, at the end of the
                                // chain.
                                processArray(jsonArray, context, cb);
                            } else if (cb != null) {
                                cb.onFailure("数据异常");
                            }
                        } else {
                            LogUtil.d(msg);
                            if (cb != null) {
                                cb.onFailure(msg);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        LogUtil.d("数据异常");
                        if (cb != null) {
                            cb.onFailure("数据异常");
                        }
                    }
                } else if (cb != null) {
                    cb.onFailure("数据异常");
                }

            }

            @Override
            public void onFailure(IOException e) {
                LogUtil.d("verifyTransferAppId:onFailure");
                if (cb != null) {
                    cb.onFailure("网络异常");
                }
            }
        });
    }

    /**
     * 判断JSONArray
     */
    private static void processArray(JSONArray jsonArray, Context context, UnionCallBack cb) {
        // 2.从json串中拿到 老版本 用户平台、用户id 信息
        if (jsonArray != null && jsonArray.length() > 0) {
            // Builds an array of {user_id, app_id} from cache entries, skipping ids that have no
            // readable entry. For example, ids [A, B] with only A cached give one element, for A.
            JSONArray userArray = new JSONArray();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = new JSONObject();
                try {
                    //根据 appId 获取缓存信息
                    LoginInfo info = readInfoFileWithKey(jsonArray.get(i).toString());
                    if (info != null) {
                        jsonObject.put("user_id", info.getUid());
                        jsonObject.put("app_id", info.getAppId());
                        userArray.put(jsonObject);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (cb != null) {
                        cb.onFailure(null);
                    }
                }
            }
            // If nothing was found in the cache, or the id list was null or empty, the method ends
            // with onFailure(null) and sends no request.
            if (userArray.length() > 0) {
                Map<String, Object> postMapData = new HashMap<>();
                postMapData.put("sdk", userArray);
                requestTransferSwitch(context, postMapData, cb);
            } else {
                if (cb != null) {
                    cb.onFailure(null);
                }
            }
        } else {
            if (cb != null) {
                cb.onFailure(null);
            }
        }
    }

    /**
     * 3. 请求 老用户 服务器 判断需要转移用户
     */
    public static void requestTransferSwitch(final Context context, Map<String, Object> postMapData, final UnionCallBack cb) {
        // The extra true argument selects a different BHttpUtil.post overload; the body carries
        // the user array under "sdk".
        BHttpUtil.getInstance().post("https://api.sdk.example/v1/OauthNew/sdkTransferSwitch", true, postMapData, new BCallback() {

            @Override
            public void onResponse(String response) {
                //根据 老版本 的 appId 获取缓存信息
                LogUtil.d("content:" + response);

                if (!TextUtils.isEmpty(response)) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        int ret = jsonObject.optInt("ret");
                        if (ret == 1) {
                            // getJSONObject throws when content is missing, which becomes 数据异常.
                            // The returned app_id is looked up in the local cache again, so
                            // onSuccess can receive null when that id is not in the file.
                            String maxAppId = jsonObject.getJSONObject("content")
                                    .optString("app_id");
                            LoginInfo info = readInfoFileWithKey(maxAppId);
                            if (cb != null) {
                                cb.onSuccess(info);
                            }
                        } else {
                            if (cb != null) {
                                cb.onFailure(null);
                            }
                        }
                    } catch (JSONException e) {
                        LogUtil.d("onFailure:数据异常");
                        if (cb != null) {
                            cb.onFailure("数据异常");
                        }
                        e.printStackTrace();
                    }
                } else {
                    if (cb != null) {
                        cb.onFailure(null);
                    }
                }
            }

            @Override
            public void onFailure(IOException e) {
                LogUtil.d("onFailure:网络异常");
                if (cb != null) {
                    cb.onFailure("网络异常");
                }
            }
        });
    }

    private static void handlerTransfer(Context context, LoginInfo info) {
        new UiAction().invokeTransferUI(context, info);
    }

    /**
     * 上报转移操作记录：用户id、老版本 appId、区服、角色名、角色等级
     */
    public static void updateTransferStatus(LoginInfo info, final UnionCallBack cb) {
        Map<String, Object> postMapData = new HashMap<>();
        postMapData.put("user_id", info.getUid());
        postMapData.put("old_app_id", info.getAppId());
        // Null server name, role name and role level are sent as empty strings, while user_id and
        // old_app_id are sent exactly as LoginInfo returns them.
        postMapData.put("server_name", info.getServerName() == null ? "" : info.getServerName());
        postMapData.put("role_name", info.getRoleName() == null ? "" : info.getRoleName());
        postMapData.put("role_level", info.getRoleLevel() == null ? "" : info.getRoleLevel());

        BHttpUtil.getInstance().post("https://api.sdk.example/v1/OauthNew/transferOperationRecord", postMapData, new BCallback() {

            @Override
            public void onResponse(String response) {
                // A body that is not JSON, including an empty one, throws into the catch, so every
                // failure path in this method reports onFailure(null).
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int ret = jsonObject.optInt("ret");
                    if (ret == 1) {
                        if (cb != null) {
                            cb.onSuccess(null);
                        }
                    } else {
                        if (cb != null) {
                            cb.onFailure(null);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (cb != null) {
                        cb.onFailure(null);
                    }
                }
                LogUtil.d("updateTransferStatus:" + response);
            }

            @Override
            public void onFailure(IOException e) {
                if (cb != null) {
                    cb.onFailure(null);
                }
                LogUtil.d("updateTransferStatus:网络异常");
            }
        });

    }

    /**
     * user_id    当前用户id
     * open_id    用户申请转移平台openID
     * flag    用户登录类型
     * old_app_id    老版本平台配置
     * 成功时回调 "账号;密码"
     */

    public static void requestInheritInfo(LoginInfo info, final UnionCallBack<String> cb) {
        Map<String, Object> postMapData = new HashMap<>();
        // All four fields are read from info without checks, so info must not be null.
        postMapData.put("user_id", info.getUid());
        postMapData.put("open_id", info.getOpenId());
        postMapData.put("flag", info.getLoginType());
        postMapData.put("old_app_id", info.getAppId());

        BHttpUtil.getInstance().post("https://api.sdk.example/v1/OauthNew/ysdkTransferRecord", postMapData, new BCallback() {

            @Override
            public void onResponse(String response) {
                if (!TextUtils.isEmpty(response)) {
                    LogUtil.d("requestInheritInfo:" + response);
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        int ret = jsonObject.optInt("ret");
                        String msg = jsonObject.optString("msg");

                        //对返回的 密码与账号 进行解密
                        if (ret == 1) {
                            JSONObject jsonData = jsonObject.getJSONObject("content");

                            String password = jsonData.optString("user_password");
                            String account = jsonData.optString("user_account");

                            // Each field is decrypted separately by EncryptUtil.aesDecrypt before
                            // the two are joined. A field missing from content reaches aesDecrypt
                            // as "".
                            String accountAndPassword = EncryptUtil.aesDecrypt(account) + ";" + EncryptUtil.aesDecrypt(password);
                            if (cb != null) {
                                cb.onSuccess(accountAndPassword);
                            }

                        } else {
                            if (cb != null) {
                                cb.onFailure(msg);
                            }
                        }
                    } catch (JSONException e) {
                        if (cb != null) {
                            cb.onFailure("数据异常");
                        }
                    }
                } else {
                    if (cb != null) {
                        cb.onFailure("数据异常");
                    }
                }
            }

            @Override
            public void onFailure(IOException e) {
                LogUtil.d("requestInheritInfo:网络异常");
                if (cb != null) {
                    cb.onFailure("网络异常");
                }
            }
        });
    }

    /**
     * 4.老版本存储在 缓存中的配置信息
     */
    public static LoginInfo readInfoFileWithKey(String appId) {
        try {
            // The file is read and parsed again on every call; nothing is cached in memory.
            String cacheFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + YSDK_CACHE_DIR_NAME + File.separator + SAVE_YSDK_CACHE_NAME;
            String cacheJson = readCacheInfo(cacheFilePath);
            LogUtil.d("cacheJson:" + cacheJson);

            if (!TextUtils.isEmpty(cacheJson)) {
                JSONObject jsonObject = new JSONObject(cacheJson);
                // A missing appId gives "" from optString, and Gson returns null for empty input,
                // so an absent entry yields null, just as a missing file or bad JSON does.
                String infoJson = jsonObject.optString(appId);
                return new Gson().fromJson(infoJson, LoginInfo.class);
            }
        } catch (JSONException | JsonSyntaxException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 拿Json
     */
    private static String readCacheInfo(String filePath) {
        try {
            File file = new File(filePath);
            if (file.exists()) {
                try (FileInputStream inputStream = new FileInputStream(file)) {
                    // Reads the file in 1024-byte chunks until read returns -1, then decodes all
                    // the bytes with the platform default charset.
                    byte[] buffer = new byte[1024];
                    int len = 0;
                    ByteArrayOutputStream fileBytes = new ByteArrayOutputStream();
                    while ((len = inputStream.read(buffer)) > 0) {
                        fileBytes.write(buffer, 0, len);
                    }
                    // 整体解码，避免多字节字符在缓冲区边界被截断
                    return new String(fileBytes.toByteArray());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A missing file or any read error yields "", which every caller treats as no cache.
        return "";
    }

    /**
     * 移除缓存订单
     */
    public static void removeCacheOrder(String appId) {
        try {
            String cacheFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + YSDK_CACHE_DIR_NAME + File.separator
                    + SAVE_YSDK_CACHE_NAME;

            //读取Json
            String cacheJson = readCacheInfo(cacheFilePath);
            if (!TextUtils.isEmpty(cacheJson) && !TextUtils.isEmpty(appId)) {
                try {
                    JSONObject jsonObject = new JSONObject(cacheJson);
                    String infoJson = jsonObject.optString(appId);

                    // The file is rewritten only when the key holds a non-empty value, and then
                    // the whole object minus that key replaces the old contents.
                    if (!TextUtils.isEmpty(infoJson)) {
                        //转移完 appId 移除
                        jsonObject.remove(appId);
                        LogUtil.d("remove old appId:" + appId);
                        saveInfoInFile(cacheFilePath, jsonObject.toString());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 5.保存 老账号信息 ，到SDCard
     *
     * @param filePath   保存路径
     * @param saveString 保存串
     */
    private static void saveInfoInFile(String filePath, String saveString) {
        try {
            File file = new File(filePath);
            // createNewFile does nothing to an existing file, and FileOutputStream then truncates
            // it, so saveString replaces everything. The bytes use the default charset, matching
            // readCacheInfo. A missing parent directory makes these calls throw, and errors are
            // only logged.
            file.createNewFile();
            try (FileOutputStream fos = new FileOutputStream(file)) {
                fos.write(saveString.getBytes());
            }
            LogUtil.d("account info cache suc");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
