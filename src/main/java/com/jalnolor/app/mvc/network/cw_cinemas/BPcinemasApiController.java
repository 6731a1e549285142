/*
 * A cinemas controller fixed to the BIGGER_PICTURE backend. All request methods come from
 * CinemasApiController.
 */
package com.jalnolor.app.mvc.network.cw_cinemas;

import com.jalnolor.app.mvc.network.manager.ApiConfig;

public class BPcinemasApiController extends CinemasApiController {

    public BPcinemasApiController() {
        super(ApiConfig.ApiType.BIGGER_PICTURE);
    }
}
