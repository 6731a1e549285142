/*
 * Callbacks that list rows in the screenings view send back to their owner when tapped.
 */
package com.jalnolor.app.mvc.controllers.screens;

import com.jalnolor.app.mvc.model.global.data_types.Screen;

public interface ScreensTypeAdapterEventsListener {
    void cinemaSelectionButtonTapped();
    void openDateSelectionDialog();
    void screenSelected(Screen screen, String filmTitle);
}
