/*
 * Subclass of ScreeningsApiController that adds nothing of its own.
 */
package com.jalnolor.app.mvc.network.cw_screenings;

public class MapiScreeningApiController extends ScreeningsApiController {
}
