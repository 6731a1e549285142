/*
 * Fetches the home page banners from the SERVER backend as a cold Single. Every call builds its
 * Retrofit service through NetworkManager and sends ValuesAppendix.KEY along with the territory
 * and group flags.
 */
package com.jalnolor.app.mvc.network.cw_banners;

import com.jalnolor.app.mvc.model.global.prefs.ValuesAppendix;
import com.jalnolor.app.mvc.network.cw_response.BannerResponse;
import com.jalnolor.app.mvc.network.manager.ApiConfig;
import com.jalnolor.app.mvc.network.manager.NetworkManager;

import io.reactivex.Single;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * Home page banners of the main movie API. The Single is not scheduled; callers pick the threads.
 */
public class BannersApiController {

    interface BannersService {
        @GET("banner")
        Single<BannerResponse> fetchBanners(@Query("key") String key, @Query("territory") String territory,
                                            @Query("group") boolean group);
    }

    public Single<BannerResponse> fetchBanners(String territory, boolean group) {
        // Nothing is sent until the caller subscribes. Threading is left to the subscriber.
        return NetworkManager.getInstance().create(BannersService.class, ApiConfig.ApiType.SERVER)
                .fetchBanners(ValuesAppendix.KEY, territory, group);
    }
}
