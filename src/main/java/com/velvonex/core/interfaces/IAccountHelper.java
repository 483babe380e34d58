/*
 * Lists the account requests the login flow can make; each one takes a parameter map and reports
 * through a UnionCallBack. The calls typed with LoginResponse end in a logged-in session. The
 * others use the raw callback type, so their success value has no declared type.
 */
package com.velvonex.core.interfaces;

import com.velvonex.core.common.bean.UserInfo;
import com.velvonex.core.server.login.LoginResponse;

import java.util.Map;

/**
 * Account requests to the SDK's sign-in service.
 */
public interface IAccountHelper {

    /**
     * NewAccountManager passes union_user_account, then either auto_token or union_password, and
     * login_type.
     */
    void login(Map<String, Object> params, UnionCallBack<LoginResponse> unionCallBack);

    void register(Map<String, Object> params, UnionCallBack unionCallBack);

    void sendAppDeviceInfo(Map<String, Object> params, UnionCallBack callBack);

    void getRegisterInfo(Map<String, Object> params, UnionCallBack<UserInfo> unionCallBack);

    /**
     * Success carries whether the account has a phone bound; NewAccountManager inverts this before
     * passing it on.
     */
    void checkBindTel(Map<String, Object> params, UnionCallBack<Boolean> unionCallBack);

    void bindTel(Map<String, Object> params, UnionCallBack unionCallBack);

    /**
     * NewAccountManager.requestVerifyCode calls this with the phone and sms_type keys.
     */
    void requestSMSCode(Map<String, Object> params, UnionCallBack unionCallBack);

    void registerOrLoginByTelAndVerifyCode(Map<String, Object> params, UnionCallBack<LoginResponse> callBack);

    void verifyPhoneDuplicate(Map<String, Object> params, UnionCallBack unionCallBack);

    void registerByPassword(Map<String, Object> map, UnionCallBack<LoginResponse> callBack);

    void getQrCode(Map<String, Object> params, UnionCallBack<String> callBack);

    void registerOrLoginByVerifyCode(Map<String, Object> params, UnionCallBack<LoginResponse> callBack);

    void resetPassword(Map<String, Object> params, UnionCallBack unionCallBack);

    void forgetPassword(Map<String, Object> params, UnionCallBack unionCallBack);
}
