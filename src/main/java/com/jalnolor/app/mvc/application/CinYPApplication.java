/*
 * Process-wide setup plus the data loading that controllers drive. onCreate prepares preferences,
 * Firebase, static values, the database singleton and Tealium in a fixed order. A controller then
 * registers through setControllerListener and calls initialAppCreationSetUp or fetchAppResources;
 * both check connectivity, and fetchAll builds three Singles whose outcomes report() turns into
 * listener callbacks and booleans, zipped into one final code. The repository is built lazily and
 * kept for every later fetch, and the listener sits behind a WeakReference, so callbacks aimed at
 * a collected listener are dropped.
 */
package com.jalnolor.app.mvc.application;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.google.firebase.FirebaseApp;
import com.jalnolor.app.mvc.model.BaseRepository;
import com.jalnolor.app.mvc.model.BiggerPictureMapiRepository;
import com.jalnolor.app.mvc.model.BiggerPictureRepository;
import com.jalnolor.app.mvc.model.MapiRepository;
import com.jalnolor.app.mvc.model.global.prefs.LocationAppendix;
import com.jalnolor.app.mvc.model.global.prefs.NetworkAppendix;
import com.jalnolor.app.mvc.model.global.prefs.ValuesAppendix;
import com.jalnolor.app.mvc.model.global.tealium.TealiumData;
import com.jalnolor.app.mvc.model.global.tealium.TealiumHelper;
import com.jalnolor.app.mvc.model.sql.SQLCaller;
import com.jalnolor.app.mvc.services.PreferencesManager;

import io.reactivex.Single;

import java.lang.ref.WeakReference;

/**
 * The application: sets up the shared preferences, the static values, the database and Firebase,
 * and fetches movies, cinemas and banners through the brand's repository, reporting each result
 * to the controller listener.
 */
public class CinYPApplication extends Application implements AppModelGuidedMethods {

    /**
     * Everything that reads these preferences gets the same instance through
     * GetAppSharedPreferences, so renaming the file leaves values stored under the old name
     * unread.
     */
    private static final String PREFERENCES_NAME = "JalnolorPref";

    private SharedPreferences sharedPreferences;
    private BaseRepository repository;
    /**
     * Starts as an empty reference rather than null, so get() can be called before any listener is
     * set; it returns null and the callbacks are skipped.
     */
    private WeakReference<AppModelResponsesListener> weakListener = new WeakReference<>(null);

    @Override
    public void onCreate() {
        super.onCreate();

        // One preferences file for the app, the PreferencesManager and the fragments. It must be
        // set before the database is first opened, since an upgrade resets the login flag.
        sharedPreferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        PreferencesManager.initPreferencesManager(this, sharedPreferences);

        // Reads the options the google-services values in resources give.
        FirebaseApp.initializeApp(this);

        ValuesAppendix.SetUpStaticValuesFromRes(getResources(), sharedPreferences);
        ValuesAppendix.performAppUpgradeIfNeededBasedOnVersionCode(sharedPreferences);
        LocationAppendix.SetUpStaticValuesFromRes(this);

        // Called only for its side effect: the database singleton is created here, after
        // PreferencesManager is initialised as the comment above requires, and the returned
        // instance is discarded.
        SQLCaller.getInstance(this);

        // Tealium is initialised before its pages dictionary is filled.
        TealiumHelper.initialize(this);
        TealiumData.PopulatePagesDictionary();
    }

    /**
     * Returns the instance opened in onCreate; AppContainerActivity reaches it by casting
     * getApplication().
     */
    public SharedPreferences GetAppSharedPreferences() {
        return sharedPreferences;
    }

    @Override
    public void setControllerListener(AppModelResponsesListener listener) {
        // Each callback reads the reference at the moment it fires, so a fetch already running
        // reports to whichever listener was set last.
        weakListener = new WeakReference<>(listener);
    }

    /**
     * The loading screen's fetch. Without country selection (the Israeli brand) the combined
     * repository needs the Bigger Picture token first, so it logs in before fetching.
     */
    @Override
    public void initialAppCreationSetUp() {
        // Offline, the caller gets both the no-connection notice and FINISHED_WITH_ERORRS, and no
        // repository call is made.
        if (!isConnected()) {
            notifyNoConnection();
            notifyFinal(NetworkAppendix.APIObjectTypes.FINISHED_WITH_ERORRS);
            return;
        }

        if (ValuesAppendix.COUNTRY_SELECTION_AVAILABLE) {
            fetchAll();
        } else {
            // A fresh BiggerPictureRepository is made just for this login and not kept. On success
            // fetchAll runs from the subscribe callback; on failure only the final error code goes
            // out, with no per-type notices.
            new BiggerPictureRepository(this, sharedPreferences).Login()
                    .subscribe(loginResponse -> fetchAll(), error -> {
                        Log.e("CinYPApplication", "Login failed", error);
                        notifyFinal(NetworkAppendix.APIObjectTypes.FINISHED_WITH_ERORRS);
                    });
        }
    }

    /**
     * Background refresh, e.g. after a login.
     */
    @Override
    public void fetchAppResources() {
        // Unlike initialAppCreationSetUp, no final code is sent when offline, so a listener
        // waiting for the final callback hears only the no-connection notice.
        if (!isConnected()) {
            notifyNoConnection();
            return;
        }
        fetchAll();
    }

    /**
     * The three fetches run at once. Movies and cinemas are mandatory; a banner failure is only
     * reported. Banners are fetched again only once their refresh cycle is due.
     */
    private void fetchAll() {
        // This local hides the field of the same name; getRepository() fills the field on first
        // use and returns it.
        BaseRepository repository = getRepository();

        // Each data set is fetched only when its TypesCycle says a refresh is due. Otherwise
        // Single.just of the ValuesAppendix tag is used, which report() maps to a success, so the
        // listener still hears one success for that type.
        Single<Boolean> movies = report(
                ValuesAppendix.TypesCycle.MOVIE_LAST_UPDATE.ShouldRefreshData(sharedPreferences) ? repository.fetchMovies(true) : Single.just(ValuesAppendix.MOVIES),
                NetworkAppendix.APIObjectTypes.MOVIES);
        Single<Boolean> cinemas = report(
                ValuesAppendix.TypesCycle.CINEMAS_LAST_UPDATE.ShouldRefreshData(sharedPreferences) ? repository.fetchCinemas() : Single.just(ValuesAppendix.CINEMAS),
                NetworkAppendix.APIObjectTypes.CINEMAS);
        Single<Boolean> banners = report(
                ValuesAppendix.TypesCycle.HERO_LAST_UPDATE.ShouldRefreshData(sharedPreferences) ? repository.fetchBanners() : Single.just(ValuesAppendix.BANNERS),
                NetworkAppendix.APIObjectTypes.BANNERS);

        // zip waits for all three, but only movies and cinemas decide the result. Example: movies
        // true, cinemas true, banners false gives FINISIHED_SUCCESSFULLY; cinemas false gives
        // FINISHED_WITH_ERORRS whatever the others did.
        Single.zip(movies, cinemas, banners, (moviesDone, cinemasDone, bannersDone) -> moviesDone && cinemasDone)
                .subscribe(success -> notifyFinal(success
                        ? NetworkAppendix.APIObjectTypes.FINISIHED_SUCCESSFULLY
                        : NetworkAppendix.APIObjectTypes.FINISHED_WITH_ERORRS));
    }

    /**
     * Tells the listener how one fetch ended and turns it into true (stored) or false (failed).
     */
    private Single<Boolean> report(Single<String> fetch, NetworkAppendix.APIObjectTypes type) {
        // The emitted tag is ignored; any successful fetch becomes true after the listener is
        // told.
        return fetch.map(tag -> {
            AppModelResponsesListener listener = weakListener.get();
            if (listener != null) {
                listener.notifySuccessToUpdateByModel(type);
            }
            return true;
        }).onErrorReturn(error -> {
            Log.e("CinYPApplication", "Fetching " + type + " failed", error);
            AppModelResponsesListener listener = weakListener.get();
            if (listener != null) {
                listener.notifyFailedToUpdateByModel(type);
            }
            return false;
        });
    }

    /**
     * Created on first use, once the brand's country is known: the Israeli brand merges its two
     * sources, the UK/Ireland one asks the main API for the chosen country.
     */
    private BaseRepository getRepository() {
        // Built once. COUNTRY_SELECTION_AVAILABLE must already hold its final value, since a later
        // change does not replace the cached repository.
        if (repository == null) {
            repository = ValuesAppendix.COUNTRY_SELECTION_AVAILABLE
                    ? new MapiRepository(this, sharedPreferences)
                    : new BiggerPictureMapiRepository(this, sharedPreferences);
        }
        return repository;
    }

    private boolean isConnected() {
        // getActiveNetworkInfo gives null with no active network; both null and a not-connected
        // network count as offline.
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Like notifyFinal, does nothing when no listener was set or it has been collected.
     */
    private void notifyNoConnection() {
        AppModelResponsesListener listener = weakListener.get();
        if (listener != null) {
            listener.notifyNoConnectionAvailable();
        }
    }

    private void notifyFinal(NetworkAppendix.APIObjectTypes type) {
        AppModelResponsesListener listener = weakListener.get();
        if (listener != null) {
            listener.notifyFinalResponseReceivedByModel(type);
        }
    }
}
