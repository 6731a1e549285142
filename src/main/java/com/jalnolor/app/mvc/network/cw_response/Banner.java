/*
 * Gson target of one banner; url, imageUrl and alt are filled by name.
 */
package com.jalnolor.app.mvc.network.cw_response;

public class Banner {

    public String url;
    public String imageUrl;
    public String alt;
}
