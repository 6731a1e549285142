package com.jalnolor.app.mvc.controllers.first_stage;

import com.jalnolor.app.mvc.views.base.MVCViewBaseDelegate;

/**
 * InitialLoadingIconViewMethods Interface
 * Lists methods the fragment can call on the mvc view
 */

public interface InitialLoadingIconViewMethods extends MVCViewBaseDelegate {
    /**
     * Replaces the console text; retry resets it to the loading item string.
     */
    void setConsoleMessage(String mMessage);

    //Animation
    void toggleAnimation(boolean mAnimationOn);

    //Retry button
    void setRetryButtonEnabled(boolean mButtonEnabled);


}
