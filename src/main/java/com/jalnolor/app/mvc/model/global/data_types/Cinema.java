/*
 * Parceler-serialisable cinema model, built from network responses by transform and given its
 * favorite flags afterwards. transform trims the multi-language name and address through
 * SQLCaller, copies the attribute ids and reduces apiSource to one of two values, starting
 * distance at the unknown marker. getDistanceInFormat and the InfoTypeMethods accessors serve the
 * UI and the database queries.
 */
package com.jalnolor.app.mvc.model.global.data_types;

import android.content.res.Resources;

import com.jalnolor.app.R;
import com.jalnolor.app.mvc.model.global.data_types.appendix.InfoTypeMethods;
import com.jalnolor.app.mvc.model.global.prefs.LocationAppendix;
import com.jalnolor.app.mvc.model.global.prefs.ValuesAppendix;
import com.jalnolor.app.mvc.model.sql.SQLCaller;

import org.parceler.Parcel;

import java.util.ArrayList;
import java.util.List;

/**
 * A cinema as the Cinemas table keeps it. distance is in metres, -1 while unknown; favorite and
 * isUserFavorite are 0/1 flags from the Favorites table; apiSource is ValuesAppendix.MAPI or
 * BIGGER_PICTURE.
 */
@Parcel
public class Cinema implements InfoTypeMethods {

    public int id;
    public String name;
    public String address;
    public String postcode;
    public double longitude;
    public double latitude;
    public String phone;
    public double distance;
    /**
     * Starts as an empty array, and setAttributes keeps it non-null.
     */
    public String[] initialAttrs = new String[0];
    public String url;
    public String apiSource;

    public int favorite;
    public int isUserFavorite;

    /**
     * Parceler builds instances through a no-argument constructor.
     */
    public Cinema() {
    }

    public Cinema(int id) {
        this.id = id;
    }

    public Cinema(int id, String name, String address, String postcode, double longitude, double latitude, String phone, double distance, String[] initialAttrs, String url, String apiSource) {
        this.id = id;
        this.name = name;
        this.address = address;
        this.postcode = postcode;
        this.longitude = longitude;
        this.latitude = latitude;
        this.phone = phone;
        this.distance = distance;
        setAttributes(initialAttrs);
        this.url = url;
        this.apiSource = apiSource;
    }

    public static Cinema transform(com.jalnolor.app.mvc.network.cw_response.Cinema site) {
        // Missing attribute ids become an empty array.
        String[] attrs = site.attributeIds != null ? site.attributeIds.toArray(new String[0]) : new String[0];
        // Any apiSource other than BIGGER_PICTURE, including null, becomes MAPI.
        String apiSource = ValuesAppendix.BIGGER_PICTURE.equals(site.apiSource) ? ValuesAppendix.BIGGER_PICTURE : ValuesAppendix.MAPI;

        // Distance starts at -1, which getDistanceInFormat turns into "" until a real distance is
        // set.
        return new Cinema(site.id, SQLCaller.trimMultipleLanguageText(site.name), SQLCaller.trimMultipleLanguageText(site.address),
                site.postcode, site.longitude, site.latitude, site.phone, -1, attrs, site.url, apiSource);
    }

    /**
     * Keeps the input order; sites must not be null.
     */
    public static List<Cinema> transform(List<com.jalnolor.app.mvc.network.cw_response.Cinema> sites) {
        List<Cinema> list = new ArrayList<>();
        for (com.jalnolor.app.mvc.network.cw_response.Cinema site : sites) {
            list.add(transform(site));
        }
        return list;
    }

    public void setFavoriteStatus(int favorite, int isUserFavorite) {
        this.favorite = favorite;
        this.isUserFavorite = isUserFavorite;
    }

    /**
     * The distance in the unit of LocationAppendix.unitOfMeasureFromMeters, e.g. "1.5 km" for
     * 1500 m; "" while the distance is unknown.
     */
    public String getDistanceInFormat(Resources resources) {
        if (distance < 0)
            return "";
        // A distance of exactly 0 is still formatted; only negative values give "".
        return resources.getString(R.string.cinema_distance_format, distance * LocationAppendix.unitOfMeasureFromMeters);
    }

    /**
     * A null array is kept as an empty one, since callers iterate it.
     */
    @Override
    public void setAttributes(String[] attrs) {
        this.initialAttrs = attrs != null ? attrs : new String[0];
    }

    @Override
    public String[] getAttributes() {
        return initialAttrs;
    }

    /**
     * The bare id, as the "_id IN (...)" queries take it.
     */
    @Override
    public String getDatabaseQueryValue() {
        return String.valueOf(id);
    }
}
