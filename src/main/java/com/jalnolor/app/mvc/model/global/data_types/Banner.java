/*
 * Banner record whose navigation address, image address and alternate text are fixed at
 * construction; only id can change afterwards.
 */
package com.jalnolor.app.mvc.model.global.data_types;

public class Banner {

    public final String navigationUrl;

    public final String imageUrl;

    public final String alt;

    public int id;

    public Banner(String navigationUrl, String imageUrl, String alt) {
        this.navigationUrl = navigationUrl;
        this.imageUrl = imageUrl;
        this.alt = alt;
    }
}
