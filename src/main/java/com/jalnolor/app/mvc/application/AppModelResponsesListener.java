/*
 * The controller's side of the model's fetches: CinYPApplication calls success or failure once per
 * data set as each fetch ends, the no-connection notice when no network is up, and the final call
 * when the combined fetch or the login settles.
 */
package com.jalnolor.app.mvc.application;

import com.jalnolor.app.mvc.model.global.prefs.NetworkAppendix;

/**
 * Told by the application model, on the main thread, how its data fetches went: one success or
 * failure per data set (MOVIES, CINEMAS, BANNERS), then one final code (FINISIHED_SUCCESSFULLY or
 * FINISHED_WITH_ERORRS).
 */
public interface AppModelResponsesListener {

    void notifySuccessToUpdateByModel(NetworkAppendix.APIObjectTypes type);

    void notifyNoConnectionAvailable();

    void notifyFailedToUpdateByModel(NetworkAppendix.APIObjectTypes type);

    /**
     * Here type is one of the final codes, not a data set.
     */
    void notifyFinalResponseReceivedByModel(NetworkAppendix.APIObjectTypes type);
}
