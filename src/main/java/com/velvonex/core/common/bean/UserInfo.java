/*
 * Describes one login attempt or one stored account. UserDao fills in the account, password and
 * token when it lists saved accounts. NewAccountManager.login sends the token instead of the
 * password when isAuto equals TRUE.
 */
package com.velvonex.core.common.bean;

/**
 * An account as the login pages hand it to NewAccountManager.login.
 */
public class UserInfo {

    /**
     * TRUE and FALSE are the int flag values of isAuto and isFirstIn, compared with == rather than
     * used as booleans.
     */
    public static final int TRUE = 1;
    public static final int FALSE = 0;

    /** The login was started from a login page (not from a React page). */
    public static final int IS_FROM_PAGE_LOGIN = 1;

    private String userAccount;
    private String password;
    /**
     * Filled from the stored token column, which login sets to the authorize code of the last
     * successful login.
     */
    private String autoToken;
    //1 用token自动登录
    private int isAuto;
    //1 首次登录
    private int isFirstIn;
    private int pageTag;

    public String getUserAccount() {
        return userAccount;
    }

    public void setUserAccount(String userAccount) {
        this.userAccount = userAccount;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getAutoToken() {
        return autoToken;
    }

    public void setAutoToken(String autoToken) {
        this.autoToken = autoToken;
    }

    public int getIsAuto() {
        return isAuto;
    }

    public void setIsAuto(int isAuto) {
        this.isAuto = isAuto;
    }

    public int getIsFirstIn() {
        return isFirstIn;
    }

    public void setIsFirstIn(int isFirstIn) {
        this.isFirstIn = isFirstIn;
    }

    public int getPageTag() {
        return pageTag;
    }

    public void setPageTag(int pageTag) {
        this.pageTag = pageTag;
    }
}
