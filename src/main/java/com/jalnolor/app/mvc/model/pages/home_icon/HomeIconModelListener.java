/*
 * Callback through which the home model delivers banners loaded from the database.
 */
package com.jalnolor.app.mvc.model.pages.home_icon;

import com.jalnolor.app.mvc.model.global.data_types.Banner;

import java.util.List;

public interface HomeIconModelListener {

    //return list of banners
    public void receivedBanners(List<Banner> banners);

}
