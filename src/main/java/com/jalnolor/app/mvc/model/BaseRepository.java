/*
 * Shared base for repositories that load remote data into the local SQL store. Subclasses supply
 * movie and cinema fetching. Banner fetching is shared: it requests the current country's banners
 * on an IO thread, replaces the hero table only when banners came back, records the hero update
 * time in shared preferences, and emits a BANNERS tag on the main thread.
 */
package com.jalnolor.app.mvc.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.jalnolor.app.mvc.model.global.prefs.ValuesAppendix;
import com.jalnolor.app.mvc.model.sql.SQLCaller;
import com.jalnolor.app.mvc.network.cw_banners.BannersApiController;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public abstract class BaseRepository {

    protected BannersApiController bannersApiController;
    protected SQLCaller caller;
    protected SharedPreferences sharedPreferences;

    public BaseRepository(Context context, SharedPreferences sharedPreferences) {
        // Subclasses reach every table through this caller's handlers.
        caller = SQLCaller.getInstance(context);
        this.sharedPreferences = sharedPreferences;

        bannersApiController = new BannersApiController();
    }

    public abstract Single<String> fetchMovies(Boolean buildFullScreenings);

    public abstract Single<String> fetchCinemas();

    public Single<String> fetchBanners() {
        return bannersApiController.fetchBanners(ValuesAppendix.COUNTRY.ParameterAPI(), true)
                .subscribeOn(Schedulers.io())
                .map(bannerResponse -> {
                    // An empty banner list leaves the stored heroes and the update stamp
                    // untouched, yet BANNERS is still emitted.
                    if (bannerResponse.banners.size() > 0) {
                        caller.heroHandler.ClearTable();
                        caller.heroHandler.InsertList(bannerResponse.banners, true);
                        // Hero last update
                        ValuesAppendix.TypesCycle.HERO_LAST_UPDATE.InsertNewDataCycle(sharedPreferences);
                    }
                    // The emitted string is only a tag naming which data set finished; it is not
                    // the data itself.
                    return ValuesAppendix.BANNERS;
                })
                .observeOn(AndroidSchedulers.mainThread());
    }

}
