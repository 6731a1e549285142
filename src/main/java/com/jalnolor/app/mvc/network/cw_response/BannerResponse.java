/*
 * Gson target of a banner list; banners stays empty when the answer lacks it.
 */
package com.jalnolor.app.mvc.network.cw_response;

import java.util.ArrayList;
import java.util.List;

public class BannerResponse {

    public List<Banner> banners = new ArrayList<>();
}
