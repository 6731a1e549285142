package com.jalnolor.app.mvc.network.cw_screenings;

/**
 * Screenings controller of a backend; the screenings themselves come from the events controllers.
 */
public class ScreeningsApiController {
}
