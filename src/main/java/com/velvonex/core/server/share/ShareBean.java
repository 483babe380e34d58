/*
 * Plain holder of four string fields, each read and written only through its own getter and
 * setter, and all four printed together by toString.
 */
package com.velvonex.core.server.share;

/**
 * The game's share text and link for the logged-in user.
 */
public class ShareBean {

    private String id;
    private String game_name;
    private String content;
    private String share_url;

    /**
     * The accessor names keep the fields' underscores as they stand, so game_name is read through
     * getGame_name and share_url through getShare_url.
     */
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getGame_name() {
        return game_name;
    }

    public void setGame_name(String game_name) {
        this.game_name = game_name;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getShare_url() {
        return share_url;
    }

    public void setShare_url(String share_url) {
        this.share_url = share_url;
    }

    @Override
    public String toString() {
        // A field still unset prints as the word null, because string concatenation turns a null
        // reference into "null".
        return "ShareBean{id=" + id + ", game_name=" + game_name + ", content=" + content + ", share_url=" + share_url + "}";
    }
}

