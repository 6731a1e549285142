/*
 * An events controller fixed to the BIGGER_PICTURE backend. All request methods come from
 * EventsApiController.
 */
package com.jalnolor.app.mvc.network.bp_events;

import com.jalnolor.app.mvc.network.manager.ApiConfig;

public class BPeventsApiController extends EventsApiController {

    public BPeventsApiController() {
        super(ApiConfig.ApiType.BIGGER_PICTURE);
    }
}
