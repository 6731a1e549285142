/*
 * Runs the startup load: when the view is created it starts the animation, disables retry,
 * registers itself as the model listener and asks the application to run its initial setup. Each
 * per-type result callback updates a console message on the view, and the final callback either
 * replaces this screen with HomeContainerFragment using fade animations or stops the animation and
 * enables retry. Retry restores the loading state and sends the same request again.
 */
package com.jalnolor.app.mvc.controllers.first_stage;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalnolor.app.R;
import com.jalnolor.app.mvc.application.AppModelResponsesListener;
import com.jalnolor.app.mvc.application.CinYPApplication;
import com.jalnolor.app.mvc.controllers.base.BaseFragment;
import com.jalnolor.app.mvc.controllers.base.activity.AppContainerActivity;
import com.jalnolor.app.mvc.controllers.home_container.HomeContainerFragment;
import com.jalnolor.app.mvc.model.global.prefs.NetworkAppendix;
import com.jalnolor.app.mvc.views.first_stage.InitialLoadingIconView;
import com.jalnolor.app.mvc.views.first_stage.InitialLoadingIconViewListener;

public class InitialLoadingIconFragment extends BaseFragment
        implements AppModelResponsesListener, InitialLoadingIconViewListener {

    /**
     * Assigned in onCreateView before the first request is sent, so the callbacks that request
     * triggers can reach it.
     */
    InitialLoadingIconViewMethods mvcView;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {

        //Set the view as usual
        mvcView = new InitialLoadingIconView(layoutInflater, viewGroup, this);

        //Set the animation up for the app
        mvcView.toggleAnimation(true);

        //Disable the retry button for the time being
        mvcView.setRetryButtonEnabled(false);

        //Update from the delegate
        requestUpdateFromDelegate();

        return mvcView.getRootView();

    }

    /**
     * The listener is set before the setup call so responses it produces are delivered here. If
     * there is no activity or its application is not a CinYPApplication, the exception is caught,
     * only a debug log is written and no request is sent.
     */
    private void requestUpdateFromDelegate() {

        setModelListener(this);

        try{
            //Refetch from the API
            ((CinYPApplication) getActivity().getApplication()).initialAppCreationSetUp();
        }
        catch (ClassCastException e){
            Log.d("sadas","fdsfdsf");
        }
        catch (NullPointerException e){
            Log.d("sadas","fdsfdsf");
        }

    }

    //Set up a message
    private String generateConsoleMessage(String mMessage) {
        return "$> " + mMessage;
    }

    @Override
    public AppContainerActivity.MenuTopLeftButtonType GetTopLeftButtonType() {
        return AppContainerActivity.MenuTopLeftButtonType.V;
    }

    /**
     * MOVIES and MOVIE_DETAILS_FULL share one message, and other types leave the message as it is.
     * getString throws IllegalStateException when the fragment is not attached to a context, which
     * is caught and printed.
     */
    @Override
    public void notifySuccessToUpdateByModel(NetworkAppendix.APIObjectTypes mType) {

        try{

            switch (mType) {

                case MOVIES:
                case MOVIE_DETAILS_FULL:

                    mvcView.setConsoleMessage(getString(R.string.initial_loading_fetched_movies));

                    break;

                case CINEMAS:

                    mvcView.setConsoleMessage(getString(R.string.initial_loading_fetched_cinemas));

                    break;

                case BANNERS:

                    mvcView.setConsoleMessage(getString(R.string.initial_loading_fetched_banners));

                    break;

            }

        }
        catch (IllegalStateException ex){
            ex.printStackTrace();
        }
    }

    @Override
    public void notifyNoConnectionAvailable() {

    }

    /**
     * Only a BANNERS failure changes the message here; the overall outcome arrives through
     * notifyFinalResponseReceivedByModel.
     */
    @Override
    public void notifyFailedToUpdateByModel(NetworkAppendix.APIObjectTypes mType) {

        switch (mType) {

            case BANNERS:

                //Add the console message
                mvcView.setConsoleMessage(getString(R.string.initial_loading_banners_failure));

                break;

        }

    }

    /**
     * FINISHED_WITH_ERORRS is the only path in this class that enables the retry button, and
     * FINISIHED_SUCCESSFULLY is the only path that leaves this screen.
     */
    @Override
    public void notifyFinalResponseReceivedByModel(NetworkAppendix.APIObjectTypes mType) {

        switch (mType) {

            case FINISIHED_SUCCESSFULLY:

                //Change the console message to success and then begin the next part of the app
                mvcView.setConsoleMessage(getString(R.string.initial_loading_success));

                //Go straight to the home container
                retainActivityInterface().CommitMainTransaction(new HomeContainerFragment(), R.animator.fade_in, R.animator.fade_out, 0, 0);

                break;

            case FINISHED_WITH_ERORRS:

                //Change the console message to a failure message
                mvcView.setConsoleMessage(getString(R.string.initial_loading_mandatory_failure));

                //Also disable the animation
                mvcView.toggleAnimation(false);

                //Also enable the button
                mvcView.setRetryButtonEnabled(true);

                break;

        }

    }

    @Override
    public void logsButtonClick() {

    }

    /**
     * Repeats the loading state from onCreateView in the same order before sending the request
     * again, so a second tap cannot start another request while this one runs.
     */
    @Override
    public void retryButtonClick() {

        //Disable the retry button and enable the animation
        mvcView.setRetryButtonEnabled(false);
        mvcView.toggleAnimation(true);

        //Reload from the beginning
        mvcView.setConsoleMessage(getString(R.string.cinema_loading_item));

        //Update from delegate
        requestUpdateFromDelegate();

    }

    /**
     * Back presses are reported as handled while loading.
     */
    @Override
    public boolean CallBackPress(boolean isPressed) {
        return true;
    }

    @Override
    public boolean isDrawerLocked() {
        return true;
    }

}
