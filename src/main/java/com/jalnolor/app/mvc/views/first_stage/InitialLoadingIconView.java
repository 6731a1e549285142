/*
 * Drives the first-stage loading screen, made of a loading indicator, a console text line, a retry
 * button and a logs button, all found in one inflated layout. A controller calls
 * setConsoleMessage, toggleAnimation and setRetryButtonEnabled to show progress, while taps on the
 * two buttons come back through onClick to the listener given at construction. That listener is
 * only weakly held, so clicks are dropped once it has been collected.
 */
package com.jalnolor.app.mvc.views.first_stage;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.jalnolor.app.R;
import com.jalnolor.app.mvc.controllers.first_stage.InitialLoadingIconViewMethods;
import com.wang.avi.AVLoadingIndicatorView;

import java.lang.ref.WeakReference;

import mehdi.sakout.fancybuttons.FancyButton;

/**
 * This layout class includes the Indicator library, the retry button, and a console message.
 */


public class InitialLoadingIconView implements InitialLoadingIconViewMethods, View.OnClickListener {

    private final View frag;
    private final TextView consoleTextView;
    private final AVLoadingIndicatorView avi;
    private final FancyButton retryButton;
    private final TextView logsButton;
    /**
     * Held weakly so that this view does not keep the listener alive; onClick checks for null
     * before forwarding.
     */
    private final WeakReference<InitialLoadingIconViewListener> inputListenerReference;

    public InitialLoadingIconView(LayoutInflater inflater, ViewGroup container, InitialLoadingIconViewListener listener) {
        this.frag = inflater.inflate(R.layout.initial_loading_icon, container, false);
        inputListenerReference = new WeakReference<>(listener);
        avi = frag.findViewById(R.id.avi);
        consoleTextView = frag.findViewById(R.id.console_message);
        retryButton = frag.findViewById(R.id.retry_button);
        retryButton.setOnClickListener(this);
        logsButton = frag.findViewById(R.id.logs_button);
        logsButton.setOnClickListener(this);
    }

    @Override
    public View getRootView() {
        return frag;
    }

    /**
     * Enabling shows both buttons and styles retry as an active button. Disabling leaves
     * visibility as it is, swaps the label to the loading string and switches to the disabled
     * colours. This method never hides either button.
     */
    public void setRetryButtonEnabled(boolean isEnabled) {
        if (isEnabled) {
            retryButton.setVisibility(View.VISIBLE);
            logsButton.setVisibility(View.VISIBLE);
            retryButton.setText(getRootView().getResources().getString(R.string.initial_loading_retry_button));
            retryButton.setBackgroundColor(ContextCompat.getColor(frag.getContext(), R.color.initial_loading_button));
            retryButton.setTextColor(ContextCompat.getColor(frag.getContext(), R.color.white));
        } else {
            retryButton.setText(getRootView().getResources().getString(R.string.cinema_loading_item));
            retryButton.setBackgroundColor(ContextCompat.getColor(getRootView().getContext(), R.color.initial_loading_button_disabled));
            retryButton.setTextColor(ContextCompat.getColor(getRootView().getContext(), R.color.page_color));
        }
        retryButton.setEnabled(isEnabled);
    }

    public void setConsoleMessage(String message) {
        consoleTextView.setText(message);
    }

    public void toggleAnimation(boolean animationOn) {
        // INVISIBLE rather than GONE keeps the indicator's space, so the layout around it does not
        // shift.
        if (animationOn) {
            avi.setVisibility(View.VISIBLE);
        } else
            avi.setVisibility(View.INVISIBLE);
    }


    @Override
    public void onClick(View v) {
        InitialLoadingIconViewListener listener = inputListenerReference.get();
        // Clicks on ids other than the two buttons are ignored.
        if (listener != null)
            switch (v.getId()) {
                case R.id.retry_button:
                    listener.retryButtonClick();
                    break;
                case R.id.logs_button:
                    listener.logsButtonClick();
                    break;
            }
    }
}
