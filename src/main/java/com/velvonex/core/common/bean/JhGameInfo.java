/*
 * Holds one role of the game as five strings: id, level, name, server id and server name. SdkInfo
 * keeps the last role reported, and a role upload copies each of the five fields into its request.
 * The level is kept as text, not as a number.
 */
package com.velvonex.core.common.bean;

/**
 * The game's role, as the game reports it; Gson writes these field names to the user centre's pages.
 */
public class JhGameInfo {

    private String role_id;
    private String role_level;
    private String role_name;
    private String server_id;
    private String server_name;

    public String getRole_id() {
        return role_id;
    }

    public void setRole_id(String role_id) {
        this.role_id = role_id;
    }

    public String getRole_level() {
        return role_level;
    }

    public void setRole_level(String role_level) {
        this.role_level = role_level;
    }

    public String getRole_name() {
        return role_name;
    }

    public void setRole_name(String role_name) {
        this.role_name = role_name;
    }

    public String getServer_id() {
        return server_id;
    }

    public void setServer_id(String server_id) {
        this.server_id = server_id;
    }

    public String getServer_name() {
        return server_name;
    }

    public void setServer_name(String server_name) {
        this.server_name = server_name;
    }

    @Override
    public String toString() {
        // Lists all five fields for logging; a field that was never set prints as null.
        return "JhGameInfo{role_id=" + role_id + ", role_level=" + role_level + ", role_name=" + role_name + ", server_id=" + server_id + ", server_name=" + server_name + "}";
    }
}

