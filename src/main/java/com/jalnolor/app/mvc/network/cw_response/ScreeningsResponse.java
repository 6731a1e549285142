/*
 * Gson target of an events answer, holding dt and the screenings; events is null when absent.
 */
package com.jalnolor.app.mvc.network.cw_response;

import java.util.List;

public class ScreeningsResponse {

    public String dt;
    public List<Screening> events;

    public ScreeningsResponse() {
    }
}
