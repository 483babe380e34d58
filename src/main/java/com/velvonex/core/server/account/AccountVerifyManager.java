/*
 * Keeps a server-issued virtual device code and per-day register and login records in up to three
 * stores at once: SharedPreferences through PreferenceUtil, a dot-prefixed file under
 * /sdcard/Android, and Settings.System when WRITE_SETTINGS is granted. The save methods write
 * preferences and the file every time, and add Settings.System only with that permission. The
 * readers try preferences first, then the file, then Settings.System. Register records are a day
 * string followed by a count, and login records are '='-separated accounts ending with the day, so
 * counts and account lists start over once the stored day differs from TimeUtil.nowDay(). The
 * remaining methods post to the account server to fetch the code and its limits and to fetch and
 * check a picture captcha, reporting through UnionCallBack.
 */
package com.velvonex.core.server.account;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.Settings;
import android.support.v4.content.PermissionChecker;
import android.text.TextUtils;

import com.velvonex.core.common.bean.CheatEntity;
import com.velvonex.core.interfaces.UnionCallBack;
import com.velvonex.core.utils.BCallback;
import com.velvonex.core.utils.BHttpUtil;
import com.velvonex.core.utils.EncryptUtil;
import com.velvonex.core.utils.FileUtil;
import com.velvonex.core.utils.LogUtil;
import com.velvonex.core.utils.PicCallback;
import com.velvonex.core.utils.PreferenceUtil;
import com.velvonex.core.utils.TimeUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountVerifyManager {
    private static final String TAG = AccountVerifyManager.class.getName();
    /**
     * 保存注册的时间与次数
     * key
     */
    public static final String REGISTER_KEY = "sdk_register_key_";
    /**
     * 登录信息
     */
    public static final String LOGIN_KEY = "sdk_login_key_";
    /**
     * Unlike the register and login keys, this key gets no package name when written to
     * Settings.System, so every package that uses it reads and writes the same device-wide entry.
     */
    private static final String VIRTUAL_CODE_KEY = "sdk_virtual_code_key_";
    /**
     * Preference keys for the limits returned by requestVirtualCode; in this class they are only
     * written, by that method.
     */
    public static final String REGISTER_TIMES_KEY = "register_times";
    public static final String LOGIN_TIMES_KEY = "login_times";
    /**
     * Full path of the virtual code file: a dot-prefixed name made from the MD5 of the literal
     * "hmconfig", computed once when the class loads.
     */
    private static final String SAVE_VIRTUAL_CODE_SDCARD_PATH = "/sdcard/Android/." + EncryptUtil.md5("hmconfig");


    /**
     * Directory prefixes only; the login and register methods append "." plus the MD5 of the file
     * name joined with the package name, which gives each app its own file.
     */
    private static final String SAVE_LOGIN_SDCARD_PATH = "/sdcard/Android/";
    private static final String SAVE_REGISTER_SDCARD_PATH = "/sdcard/Android/";

    private static final String SAVE_VIRTUAL_CODE_FILE_NAME = "hmconfig";
    private static final String SAVE_LOGIN_FILE_NAME = "hmlogin";
    private static final String SAVE_REGISTER_FILE_NAME = "hmregister";

    /**
     * 保存虚拟设备码、登录次数、注册次数
     */
    public static void requestVirtualCode(final Context context, final UnionCallBack<CheatEntity> callBack) {
        Map<String, Object> postMapData = new HashMap<>();
        BHttpUtil.getInstance().post("https://api.sdk.example/v1/OauthNew/virtualCode", postMapData, new BCallback() {

            @Override
            public void onResponse(String response) {
                LogUtil.d(TAG + " " + response);
                // An empty body, a ret other than 1, a missing content object and a JSON parse
                // error each end in onFailure; only the ret != 1 case passes on the server's msg.
                if (!TextUtils.isEmpty(response)) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        int ret = jsonObject.optInt("ret");
                        String msg = jsonObject.optString("msg");
                        if (ret == 1) {
                            JSONObject jsonData = jsonObject.optJSONObject("content");
                            if (jsonData != null) {
                                CheatEntity cheatEntity = new CheatEntity();
                                cheatEntity.virtualCode = jsonData.optString("virtual_code");
                                cheatEntity.registerTimes = jsonData.optString("register_times");
                                cheatEntity.loginTimes = jsonData.optString("login_times");

                                LogUtil.d("虚拟设备码 = " + cheatEntity.virtualCode);

                                // The callback fires before anything is stored, so a
                                // getVirtualCode call made inside onSuccess still returns the
                                // previous value.
                                callBack.onSuccess(cheatEntity);
                                // Storage happens only for a non-empty code. The limits are parsed
                                // as decimal integers, so a register_times of "5" is stored as the
                                // int 5.
                                if (cheatEntity != null && !TextUtils.isEmpty(cheatEntity.virtualCode)) {
                                    LogUtil.d("保存虚拟设备码 注册限制次数 = " + cheatEntity.registerTimes + "登录限制次数 = " + cheatEntity.loginTimes);
                                    saveVirtualCode(context, cheatEntity.virtualCode);

                                    PreferenceUtil.putInt(context, REGISTER_TIMES_KEY, Integer.parseInt(cheatEntity.registerTimes));
                                    PreferenceUtil.putInt(context, LOGIN_TIMES_KEY, Integer.parseInt(cheatEntity.loginTimes));

                                }
                            } else {
                                callBack.onFailure("数据异常");
                            }
                        } else {
                            callBack.onFailure(msg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callBack.onFailure("数据异常");
                    }
                } else {
                    callBack.onFailure("数据异常");
                }
            }

            @Override
            public void onFailure(IOException e) {
                LogUtil.d(TAG + " onFailure");
                callBack.onFailure("网络异常");
            }
        });
    }

    /**
     * 保存虚拟设备码
     */
    public static void saveVirtualCode(Context context, String code) {
        // A null context returns without writing to any store.
        if (context == null) return;
        try {
            // Settings.System is written only when WRITE_SETTINGS is granted, and any exception
            // there is swallowed, so the preference and file writes below still run.
            if (PackageManager.PERMISSION_GRANTED == PermissionChecker.checkSelfPermission(context, Manifest.permission.WRITE_SETTINGS)) {
                Settings.System.putString(context.getContentResolver(), VIRTUAL_CODE_KEY, code);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        PreferenceUtil.putString(context, VIRTUAL_CODE_KEY, code);
        FileUtil.saveInfoInFile(SAVE_VIRTUAL_CODE_SDCARD_PATH, code);
    }

    /**
     * 获取虚拟设备码
     *
     * @return 虚拟设备码
     */
    public static String getVirtualCode(Context context) {
        // The first non-empty value wins, in the order preferences, file, Settings.System; once a
        // store returns a value, the later stores are not read.
        String code = PreferenceUtil.getString(context, VIRTUAL_CODE_KEY);
        if (TextUtils.isEmpty(code)) {
            code = FileUtil.readSaveFileStr(SAVE_VIRTUAL_CODE_SDCARD_PATH);
            if (TextUtils.isEmpty(code)) {
                try {
                    if (PackageManager.PERMISSION_GRANTED == PermissionChecker.checkSelfPermission(context, Manifest.permission.WRITE_SETTINGS)) {
                        LogUtil.d("virtual setting");
                        code = Settings.System.getString(context.getContentResolver(), VIRTUAL_CODE_KEY);
                        if (!TextUtils.isEmpty(code)) {
                            return code;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Reached when all three stores are empty or unreadable, so callers get "" and
                // never null from this method.
                code = "";
            }
        }
        return code;
    }

    /**
     * 保存注册时间、次数
     */
    public static void saveRegisterTimes(Context context) {
        if (context == null) return;
        // Today's count, or 0 if the stored day is not today, is incremented and appended to the
        // day string. With today's day string D and a stored count of 2, the new value is D
        // followed by "3".
        int currentRegisterTimes = getCurrentRegisterTimes(context);
        //当前注册次数
        currentRegisterTimes++;

        // 时间戳 + 注册次数 保存
        String saveTimeStr = TimeUtil.nowDay() + currentRegisterTimes;

        // All three stores receive the same string, so any one of them is enough for
        // getLastRegisterStr to restore the count later.
        try {
            if (PackageManager.PERMISSION_GRANTED == PermissionChecker.checkSelfPermission(context, Manifest.permission.WRITE_SETTINGS)) {
                LogUtil.d("virtual setting");
                Settings.System.putString(context.getContentResolver(), REGISTER_KEY + context.getPackageName(), saveTimeStr);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The preference entry uses REGISTER_KEY without the package name because preferences
        // belong to the app, while the Settings.System key and the /sdcard file name both include
        // the package name.
        PreferenceUtil.putString(context, REGISTER_KEY, saveTimeStr);
        FileUtil.saveInfoInFile(SAVE_REGISTER_SDCARD_PATH + "." + EncryptUtil.md5(SAVE_REGISTER_FILE_NAME + context.getPackageName()), saveTimeStr);
    }

    /**
     * 保存登录账号，格式：账号=账号=...=日期
     */
    public static void saveLoginAccount(Context context, String account) {
        if (context == null) return;

        Set<String> accountSet;
        String lastLoginStr = getLastLoginStr(context);

        StringBuilder currentLoginSb = new StringBuilder();

        LogUtil.d("登录旧串 = " + lastLoginStr);

        // Only accounts saved today come back, so on a new day the list starts over with just this
        // account. The set also drops an account that is saved twice.
        accountSet = getLastLoginAccount(context);
        accountSet.add(account);
        Iterator<String> iterator = accountSet.iterator();

        // HashSet order is unspecified, so the saved order can change from one save to the next;
        // readers only rebuild a set. For example, accounts a and b on day D give "a=b=D" or
        // "b=a=D".
        while (iterator.hasNext()) {
            String curAccount = iterator.next();
            currentLoginSb.append(curAccount + "=");
        }
        //末尾添加当前时间戳
        currentLoginSb.append(TimeUtil.nowDay());
        LogUtil.d("登录本次保存 = " + currentLoginSb.toString());

        try {
            if (PackageManager.PERMISSION_GRANTED == PermissionChecker.checkSelfPermission(context, Manifest.permission.WRITE_SETTINGS)) {
                LogUtil.d("virtual setting");
                Settings.System.putString(context.getContentResolver(), LOGIN_KEY + context.getPackageName(), currentLoginSb.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // As with the register record, the preference key has no package name, while the
        // Settings.System key and the file name include it.
        PreferenceUtil.putString(context, LOGIN_KEY, currentLoginSb.toString());
        FileUtil.saveInfoInFile(SAVE_LOGIN_SDCARD_PATH + "." + EncryptUtil.md5(SAVE_LOGIN_FILE_NAME + context.getPackageName()), currentLoginSb.toString());
    }

    /**
     * 获取验证码
     *
     * @param key 验证码校验码
     */
    public static void requestVerifyCode(String key, final UnionCallBack<Bitmap> unionCallBack) {
        Map<String, Object> postMapData = new HashMap<>();
        // verifyPicCode sends the same captcha_key field together with the code the user typed.
        postMapData.put("captcha_key", key);
        BHttpUtil.getInstance().postForImage("https://api.sdk.example/v1/OauthNew/createCaptcha", postMapData, new PicCallback() {

            @Override
            public void onResponse(byte[] content) {
                // A null body produces no callback at all. An empty body gives onSuccess(null),
                // and decodeByteArray also returns null for bytes it cannot decode, so the
                // callback must accept a null Bitmap.
                if (content != null) {
                    Bitmap bitmap = null;
                    LogUtil.e(" content 长度 = " + content.length);
                    if (content.length != 0) {
                        bitmap = BitmapFactory.decodeByteArray(content, 0, content.length);
                    }
                    LogUtil.d("" + bitmap);
                    unionCallBack.onSuccess(bitmap);
                }
                LogUtil.d("onResponse " + content);
            }

            @Override
            public void onFailure(IOException e) {
                LogUtil.d("onFailure " + e.toString());
                unionCallBack.onFailure("网络异常");
            }
        });
    }

    /**
     * 图形验证码验证
     */
    public static void verifyPicCode(String verifyCode, String key, final UnionCallBack<String> unionCallBack) {
        Map<String, Object> postMapData = new HashMap<>();
        postMapData.put("captcha_key", key);
        postMapData.put("captcha_code", verifyCode);
        BHttpUtil.getInstance().post("https://api.sdk.example/v1/OauthNew/verifyCaptcha", postMapData, new BCallback() {

            @Override
            public void onResponse(String response) {
                // The raw response is passed on without parsing, so the caller must read ret and
                // msg itself. Any response that reaches onResponse counts as success here.
                unionCallBack.onSuccess(response);
            }

            @Override
            public void onFailure(IOException e) {
                unionCallBack.onFailure("网络异常");
            }
        });
    }

    /**
     * 获取注册旧串
     */
    public static String getLastRegisterStr(Context context) {
        String oldRegisterStr;

        // Uses the same lookup order as getVirtualCode. Settings.System.getString returns null for
        // a key that was never written, so the result can be null on that path.
        oldRegisterStr = PreferenceUtil.getString(context, REGISTER_KEY);
        if (TextUtils.isEmpty(oldRegisterStr)) {
            oldRegisterStr = FileUtil.readSaveFileStr(SAVE_REGISTER_SDCARD_PATH + "." + EncryptUtil.md5(SAVE_REGISTER_FILE_NAME + context.getPackageName()));
        }

        if (oldRegisterStr.isEmpty()) {
            try {
                if (PackageManager.PERMISSION_GRANTED == PermissionChecker.checkSelfPermission(context, Manifest.permission.WRITE_SETTINGS)) {
                    LogUtil.d("register setting");
                    oldRegisterStr = Settings.System.getString(context.getContentResolver(), REGISTER_KEY + context.getPackageName());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return oldRegisterStr;
    }

    /**
     * 获取登录旧串
     */
    public static String getLastLoginStr(Context context) {
        String oldLoginStr;
        // Mirrors getLastRegisterStr, using the login key, the login file and the login
        // Settings.System entry.
        oldLoginStr = PreferenceUtil.getString(context, LOGIN_KEY);

        if (TextUtils.isEmpty(oldLoginStr)) {
            oldLoginStr = FileUtil.readSaveFileStr(SAVE_LOGIN_SDCARD_PATH + "." + EncryptUtil.md5(SAVE_LOGIN_FILE_NAME + context.getPackageName()));
        }

        if (oldLoginStr.isEmpty()) {
            try {
                if (PackageManager.PERMISSION_GRANTED == PermissionChecker.checkSelfPermission(context, Manifest.permission.WRITE_SETTINGS)) {
                    LogUtil.d("register setting");
                    oldLoginStr = Settings.System.getString(context.getContentResolver(), LOGIN_KEY + context.getPackageName());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return oldLoginStr;
    }

    /**
     * 同一天内 获取当前账号
     */
    public static Set<String> getLastLoginAccount(Context context) {
        Set<String> accountSet = new HashSet<>();
        String lastLoginStr = getLastLoginStr(context);
        String lastTimeStamp;

        if (!TextUtils.isEmpty(lastLoginStr)) {
            if (!TextUtils.isEmpty(lastLoginStr)) {
                // The day is everything after the last '='; for "a=b=D" that is D.
                lastTimeStamp = lastLoginStr.substring(lastLoginStr.lastIndexOf("=") + 1);
            } else {
                lastTimeStamp = "";
            }

            LogUtil.d("登录旧串 = " + lastLoginStr + "上次保存的时间戳 = " + lastTimeStamp);

            //上次保存的时间与当前时间对比
            if (!TextUtils.isEmpty(lastLoginStr)) {
                if (TimeUtil.nowDay().equals(lastTimeStamp)) {
                    //日期是当前日期
                    //获取登录账号  遍历所有登录的账号
                    String[] accountArray = lastLoginStr.split("=");
                    for (int i = 0; i < accountArray.length - 1; i++) {
                        accountSet.add(accountArray[i]);
                    }
                }
            }
        }
        return accountSet;
    }

    /**
     * 获取当前的注册次数
     */
    public static int getCurrentRegisterTimes(Context context) {
        int currentRegisterTimes = 0;

        String oldRegisterStr = getLastRegisterStr(context);

        LogUtil.d("注册旧串 = " + oldRegisterStr);

        String lastTimeStamp = "";
        // The stored string is read as ten characters of day followed by the count. The count is
        // kept only when that prefix equals TimeUtil.nowDay() exactly.
        if (!TextUtils.isEmpty(oldRegisterStr)) {
            //前10位为日期，其后为注册次数
            lastTimeStamp = oldRegisterStr.substring(0, 10);
        }

        LogUtil.d("上次 注册 时间 = " + lastTimeStamp);

        //上一次的注册时间戳与当前时间对比
        if (!TextUtils.isEmpty(lastTimeStamp) && lastTimeStamp.equals(TimeUtil.nowDay())) {
            //时间戳相同说明是同一天内注册
            currentRegisterTimes = Integer.parseInt(oldRegisterStr.substring(10));
        }

        // Returns 0 when nothing is stored or the stored day is not today, so the register count
        // starts again each day.
        return currentRegisterTimes;
    }

}
