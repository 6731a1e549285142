/*
 * Gson target of the account login answer, with the nested Data filled by field name. resultCode
 * and favSiteId stay null when absent.
 */
package com.jalnolor.app.mvc.network.cw_response;

/**
 * Answer of the account login (credentials or Facebook). resultCode -1 means bad credentials;
 * otherwise data holds the user and its long token.
 */
public class LoginResponse {

    public Integer resultCode;
    public Data data;

    public static class Data {
        public String id;
        public String fn;
        public String ln;
        public String email1;
        public String token;
        public Integer favSiteId;
    }
}
