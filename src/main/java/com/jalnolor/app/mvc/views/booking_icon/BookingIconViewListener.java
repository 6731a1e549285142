/*
 * Callbacks that a booking page triggers through the script bridge; most of them carry a popSaver
 * token that the bridge renews before passing it on.
 */
package com.jalnolor.app.mvc.views.booking_icon;

public interface BookingIconViewListener {
    void failedToGoBack(String popSaver);
    void failedToReceiveInputJSON(String popSaver);
    void handleMessage(String message);
    void handleNavigationOfCustomUrl(String url);
    void receiveInputJSON(String json, String funcName, String popSaver);
    void saveUserCredentials(String credentials, String popSaver);
    void userSuccessfullyRegister(String popSaver, boolean success);
}
