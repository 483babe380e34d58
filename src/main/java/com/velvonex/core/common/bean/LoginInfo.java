/*
 * Carries one account of the old SDK between components as a Parcelable. The Parcel constructor
 * reads the seven strings in exactly the order that writeToParcel writes them, so the two must
 * always change together. The fields are exposed only through getters.
 */
package com.velvonex.core.common.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An account of the old SDK, read from its cache file (one JSON object per old app id, with
 * these field names), that can be moved to this SDK.
 */
public class LoginInfo implements Parcelable {

    private String uid;
    private String app_id;
    private String open_id;
    private String login_type;
    private String server_name;
    private String role_name;
    private String role_level;

    public LoginInfo() {
    }

    /**
     * Reads uid, app_id, open_id, login_type, server_name, role_name, role_level in that order;
     * adding or moving a field means changing writeToParcel the same way.
     */
    protected LoginInfo(Parcel in) {
        uid = in.readString();
        app_id = in.readString();
        open_id = in.readString();
        login_type = in.readString();
        server_name = in.readString();
        role_name = in.readString();
        role_level = in.readString();
    }

    /**
     * Android uses this to rebuild instances from a Parcel, for example when one is passed as an
     * Intent extra.
     */
    public static final Creator<LoginInfo> CREATOR = new Creator<LoginInfo>() {
        @Override
        public LoginInfo createFromParcel(Parcel in) {
            return new LoginInfo(in);
        }

        @Override
        public LoginInfo[] newArray(int size) {
            return new LoginInfo[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uid);
        dest.writeString(app_id);
        dest.writeString(open_id);
        dest.writeString(login_type);
        dest.writeString(server_name);
        dest.writeString(role_name);
        dest.writeString(role_level);
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written into the parcel.
        return 0;
    }

    public String getUid() {
        return uid;
    }

    public String getAppId() {
        return app_id;
    }

    public String getOpenId() {
        return open_id;
    }

    public String getLoginType() {
        return login_type;
    }

    public String getServerName() {
        return server_name;
    }

    public String getRoleName() {
        return role_name;
    }

    public String getRoleLevel() {
        return role_level;
    }
}
