/*
 * Response body of the BP film list. It starts as an empty list, so a body without the key gives
 * no films rather than null.
 */
package com.jalnolor.app.mvc.network.bp_response;

import java.util.ArrayList;
import java.util.List;

public class EventMastersResponse {

    public List<EventMaster> eventMasters = new ArrayList<>();
}
