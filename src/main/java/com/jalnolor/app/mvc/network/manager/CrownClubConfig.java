/*
 * Plain mutable holder of four header values. NetworkManager keeps one instance and merges
 * callers' instances into it, so a caller fills only the fields it wants changed and leaves the
 * rest null.
 */
package com.jalnolor.app.mvc.network.manager;

/**
 * Header values sent with every request: the BP token, the Regal session and member tokens and
 * the HMAC signature. A null field means "not set".
 */
public class CrownClubConfig {

    /**
     * Sent as a "Bearer" Authorization header unless the request already has one.
     */
    private String biggerPictureToken;
    private String sessionToken;
    private String memberToken;
    /**
     * Read by NetworkManager for the X-Signature header.
     */
    private String x_Signature;

    public String getBiggerPictureToken() {
        return biggerPictureToken;
    }

    public void setBiggerPictureToken(String biggerPictureToken) {
        this.biggerPictureToken = biggerPictureToken;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    public String getMemberToken() {
        return memberToken;
    }

    public void setMemberToken(String memberToken) {
        this.memberToken = memberToken;
    }

    public String getX_Signature() {
        return x_Signature;
    }

    public void setX_Signature(String x_Signature) {
        this.x_Signature = x_Signature;
    }
}
