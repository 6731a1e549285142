/*
 * An events controller fixed to the SERVER backend, which answers for the MAPI event API.
 */
package com.jalnolor.app.mvc.network.bp_events;

import com.jalnolor.app.mvc.network.manager.ApiConfig;

public class MapieventsApiController extends EventsApiController {

    public MapieventsApiController() {
        super(ApiConfig.ApiType.SERVER);
    }
}
