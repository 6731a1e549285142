/*
 * Declares the three calls a controller makes on the application model: register itself as
 * listener, then start either the first full load or a later background refresh.
 */
package com.jalnolor.app.mvc.application;

/**
 * What controllers may ask of the application model. The listener is held weakly and the last one
 * set receives every later response.
 */
public interface AppModelGuidedMethods {

    void setControllerListener(AppModelResponsesListener listener);

    void initialAppCreationSetUp();

    void fetchAppResources();
}
