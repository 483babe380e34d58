/*
 * Plain holder for the values a successful login delivers to the game: account, authorize code,
 * new-user flag and display name, each set and read through plain accessors with no checks.
 */
package com.velvonex.core.server.login;

/**
 * What a successful login hands to the game.
 */
public class LoginResponse {

    private String unionUserAccount;
    private String authorizeCode;
    private boolean newUser;
    private String userShowName;

    public String getUnionUserAccount() {
        return unionUserAccount;
    }

    public void setUnionUserAccount(String unionUserAccount) {
        this.unionUserAccount = unionUserAccount;
    }

    public String getAuthorizeCode() {
        return authorizeCode;
    }

    public void setAuthorizeCode(String authorizeCode) {
        this.authorizeCode = authorizeCode;
    }

    public boolean isNewUser() {
        return newUser;
    }

    public void setNewUser(boolean newUser) {
        this.newUser = newUser;
    }

    public String getUserShowName() {
        return userShowName;
    }

    public void setUserShowName(String userShowName) {
        this.userShowName = userShowName;
    }

    @Override
    public String toString() {
        // Lists all four fields, authorizeCode included, and prints "null" for any that was never
        // set.
        return "LoginResponse{unionUserAccount=" + unionUserAccount + ", authorizeCode=" + authorizeCode + ", newUser=" + newUser + ", userShowName=" + userShowName + "}";
    }
}

