/*
 * Gson target of one screening, linked to its film and cinema only through filmCode and siteId.
 * The int fields are 0 when absent.
 */
package com.jalnolor.app.mvc.network.cw_response;

import java.util.List;

/**
 * One screening ("event") of a film at a cinema, as the MAPI and BP event APIs send it. id is the
 * screening id, filmCode the film's Movie.code, siteId the Cinema.id, eventCode the BP booking
 * code, and dateTime the local start time "yyyy-MM-dd HH:mm:ss" (the format of the response's dt).
 */
public class Screening {

    public int id;
    public int siteId;
    public String filmCode;
    public String eventCode;
    public String dateTime;
    public List<String> attributeIds;
}
