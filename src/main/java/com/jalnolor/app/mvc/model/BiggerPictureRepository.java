/*
 * Talks to the BiggerPicture service: it logs in for a token, fetches event masters and sites, and
 * writes them into the local movie and cinema tables. On a successful login the token is installed
 * in a new HMAC config on the network manager and also saved through the preferences manager. Each
 * fetch method subscribes on an IO thread, writes the tables inside map on that thread, and then
 * switches to the main thread to emit a MOVIES or CINEMAS tag. The public response getters return
 * Singles that have no schedulers and no writes, so a combining repository can zip them itself.
 */
package com.jalnolor.app.mvc.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.jalnolor.app.mvc.model.global.prefs.ValuesAppendix;
import com.jalnolor.app.mvc.network.bp_eventMasters.EventMastersApiController;
import com.jalnolor.app.mvc.network.bp_login.LoginApiController;
import com.jalnolor.app.mvc.network.bp_response.EventMaster;
import com.jalnolor.app.mvc.network.bp_request.LoginRequest;
import com.jalnolor.app.mvc.network.bp_response.EventMastersResponse;
import com.jalnolor.app.mvc.network.bp_response.LoginResponse;
import com.jalnolor.app.mvc.network.bp_response.SitesResponse;
import com.jalnolor.app.mvc.network.bp_sites.SitesApiController;
import com.jalnolor.app.mvc.network.manager.CrownClubConfig;
import com.jalnolor.app.mvc.network.manager.NetworkManager;
import com.jalnolor.app.mvc.services.PreferencesManager;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class BiggerPictureRepository extends BaseRepository {

    public static final String BIGGER_PICTURE = "biggerPicture";

    private EventMastersApiController movieApiController;
    private SitesApiController sitesApiController;

    public BiggerPictureRepository(Context context, SharedPreferences sharedPreferences) {
        super(context, sharedPreferences);
        movieApiController = new EventMastersApiController();
        sitesApiController = new SitesApiController();
    }

    /**
     * A new login controller is built on every call. Because doOnSuccess comes after observeOn,
     * handleLoginSuccess runs on the main thread before the subscriber receives the response.
     */
    public Single<LoginResponse> Login() {
        LoginApiController loginApiController = new LoginApiController();
        return loginApiController.login(new LoginRequest())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess(r ->
                        handleLoginSuccess(r));
    }

    /**
     * The same token is stored in two places: a fresh HMAC config set on the NetworkManager, and
     * the PreferencesManager.
     */
    private void handleLoginSuccess(LoginResponse r) {
        CrownClubConfig hmacConfig = new CrownClubConfig();
        hmacConfig.setBiggerPictureToken(r.token);
        NetworkManager.getInstance().setHMACConfig(hmacConfig);
        PreferencesManager.getInstance().setBiggerPictureToken(r.token);
    }

    @Override
    public Single<String> fetchMovies(Boolean full) {
        return getMovieResponseSingle(full)
                .subscribeOn(Schedulers.io())
                .map(movieResponse -> {
                    // An empty response leaves both tables and their stamps as they were, and
                    // MOVIES is still returned.
                    if (movieResponse.eventMasters.size() > 0) {
                        caller.movieHandler.ClearTable();
                        // The movie table receives the event masters after they are mapped to
                        // Movie objects.
                        caller.movieHandler.InsertList(EventMaster.bpMoviesMapper(movieResponse.eventMasters), true);
                        // Movie last update
                        ValuesAppendix.TypesCycle.MOVIE_LAST_UPDATE.InsertNewDataCycle(sharedPreferences);
                        if (full) {
                            // The full table receives the unmapped event masters, unlike the movie
                            // table above.
                            caller.fullHandler.InsertList(movieResponse.eventMasters, true);
                            // Movie full update
                            ValuesAppendix.TypesCycle.MOVIE_FULL_LAST_UPDATE.InsertNewDataCycle(sharedPreferences);
                        }
                    }
                    return ValuesAppendix.MOVIES;
                })
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Adds no schedulers, so the caller decides which threads the request uses.
     */
    public Single<EventMastersResponse> getMovieResponseSingle(boolean buildFullScreenings) {
        return movieApiController.fetchEventMasters(buildFullScreenings);
    }

    @Override
    public Single<String> fetchCinemas() {
        // Always asks for full site data.
        return getCinemasResponseSingle(true)
                .subscribeOn(Schedulers.io())
                .map(cinemasResponse -> {
                    // Only a non-empty site list replaces the cinema table. After the insert the
                    // distances are updated, and then the update time is recorded.
                    if (cinemasResponse.sites.size() > 0) {
                        caller.cinemaHandler.ClearTable();
                        caller.cinemaHandler.InsertList(cinemasResponse.sites, true);
                        caller.cinemaHandler.UpdateCinemasDistances();
                        // Cinema last update
                        ValuesAppendix.TypesCycle.CINEMAS_LAST_UPDATE.InsertNewDataCycle(sharedPreferences);
                    }
                    return ValuesAppendix.CINEMAS;
                })
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Single<SitesResponse> getCinemasResponseSingle(boolean buildFullScreenings) {
        return sitesApiController.fetchCinemasFull(buildFullScreenings);
    }

}
