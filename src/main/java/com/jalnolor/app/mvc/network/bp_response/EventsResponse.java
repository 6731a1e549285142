/*
 * The dt field is what Screen.EventsGetServerTime reads. The events list is what Screen.transform
 * turns into Screen values.
 */
package com.jalnolor.app.mvc.network.bp_response;

import com.jalnolor.app.mvc.network.cw_response.Screening;

import java.util.ArrayList;
import java.util.List;

/**
 * A cinema's screenings from the MAPI or BP event API. dt is the server's current local time,
 * "yyyy-MM-dd HH:mm:ss".
 */
public class EventsResponse {

    public String dt;
    public List<Screening> events = new ArrayList<>();
}
