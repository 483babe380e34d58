/*
 * Holds the logged-in user's id, account, access token, app id and channel, all as strings, and is
 * Serializable so it can travel in an Intent. Each analytics event reads the user id and the
 * access token from it.
 */
package com.velvonex.core.common.bean;

import java.io.Serializable;

/**
 * The logged-in user as the game's server got it from the SDK's login.
 */
public class UnionUserInfo implements Serializable {

    /**
     * Sent as union_user_id with every analytics event while a user is logged in.
     */
    private String union_user_id;
    private String union_user_account;
    /**
     * Attached to analytics events together with the user id.
     */
    private String access_token;
    private String union_app_id;
    private String union_channel;

    public String getUnion_user_id() {
        return union_user_id;
    }

    public void setUnion_user_id(String union_user_id) {
        this.union_user_id = union_user_id;
    }

    public String getUnion_user_account() {
        return union_user_account;
    }

    public void setUnion_user_account(String union_user_account) {
        this.union_user_account = union_user_account;
    }

    public String getAccess_token() {
        return access_token;
    }

    public void setAccess_token(String access_token) {
        this.access_token = access_token;
    }

    public String getUnion_app_id() {
        return union_app_id;
    }

    public void setUnion_app_id(String union_app_id) {
        this.union_app_id = union_app_id;
    }

    public String getUnion_channel() {
        return union_channel;
    }

    public void setUnion_channel(String union_channel) {
        this.union_channel = union_channel;
    }

    @Override
    public String toString() {
        return "UnionUserInfo{union_user_id=" + union_user_id + ", union_user_account=" + union_user_account + ", access_token=" + access_token + ", union_app_id=" + union_app_id + ", union_channel=" + union_channel + "}";
    }
}

