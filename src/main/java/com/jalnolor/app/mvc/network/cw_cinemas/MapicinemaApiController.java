/*
 * A cinemas API controller whose base constructor always receives ApiConfig.ApiType.SERVER.
 */
package com.jalnolor.app.mvc.network.cw_cinemas;

import com.jalnolor.app.mvc.network.manager.ApiConfig;

public class MapicinemaApiController extends CinemasApiController {

    public MapicinemaApiController() {
        super(ApiConfig.ApiType.SERVER);
    }
}
