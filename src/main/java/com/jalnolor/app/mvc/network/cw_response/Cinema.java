/*
 * Gson target of one cinema, with two helpers that tag a list of sites as BP cinemas by setting
 * apiSource.
 */
package com.jalnolor.app.mvc.network.cw_response;

import com.jalnolor.app.mvc.model.global.prefs.ValuesAppendix;

import java.util.ArrayList;
import java.util.List;

/**
 * A cinema ("site") as the MAPI and BP site APIs send it. apiSource is "mapi" or
 * "biggerPicture"; the BP mappers set the latter.
 */
public class Cinema {

    public int id;
    public String name;
    public String address;
    public String postcode;
    public double latitude;
    public double longitude;
    public String phone;
    public List<String> attributeIds;
    public String url;
    public String apiSource;

    /**
     * A new mutable list of the given BP sites, each marked as a BP cinema.
     */
    public static List<Cinema> bpCinemasMapper(List<Cinema> bpSites) {
        // Only the list is new: the Cinema objects are the ones passed in, and bpCinemaMapper
        // changes them too.
        return new ArrayList<>(bpCinemaMapper(bpSites));
    }

    /**
     * Marks the given sites as BP cinemas in place.
     */
    public static List<Cinema> bpCinemaMapper(List<Cinema> bpSites) {
        // A null list throws, and an empty one is returned unchanged.
        for (Cinema site : bpSites) {
            site.apiSource = ValuesAppendix.BIGGER_PICTURE;
        }
        return bpSites;
    }
}
