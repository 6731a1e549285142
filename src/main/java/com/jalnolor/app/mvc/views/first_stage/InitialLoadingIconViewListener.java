/*
 * Callbacks for taps on the loading screen's retry and logs buttons.
 */
package com.jalnolor.app.mvc.views.first_stage;

public interface InitialLoadingIconViewListener {

    void retryButtonClick();

    void logsButtonClick();
}
