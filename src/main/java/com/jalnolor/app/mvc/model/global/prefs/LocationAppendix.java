/*
 * Process-wide static store for location permission status, the last known user coordinates and a
 * unit factor read from resources, plus a distance helper. SetUpStaticValuesFromRes should run
 * once with the Application before those values are read. instantiateValidLocation records a fix
 * and updates the availability flags that callers check before using the coordinates.
 */
package com.jalnolor.app.mvc.model.global.prefs;

import android.Manifest;
import android.app.Application;
import android.location.Location;

import androidx.core.content.ContextCompat;

import com.jalnolor.app.R;

public class LocationAppendix {

    // --------- Granting Permission --------- //
    public static boolean isLocationAvailable = false;
    /**
     * Stays true until the first fix is recorded through instantiateValidLocation.
     */
    public static boolean firstTime = true;

    /**
     * Zero until SetUpStaticValuesFromRes runs.
     */
    public static float unitOfMeasureFromMeters;

    /**
     * Holds ContextCompat.checkSelfPermission's result after setup, which is PERMISSION_GRANTED
     * (0) or PERMISSION_DENIED (-1); the initial -1 therefore looks the same as denied.
     */
    public static int PERMISSION_TO_FINE_LOCATION_STATUS = -1;
    // --------------------------------------- //



    // -------------------- Updatable User Location -------------------- //

    public static double mLatitude = 0;
    /**
     * Both coordinates stay 0 until a fix arrives; isLocationAvailable, not a zero test, tells
     * whether they are real.
     */
    public static double mLongitude = 0;

    public static boolean updatedDistances = false;

    // ---------------------------------------------------------------------------- //

    public static void SetUpStaticValuesFromRes(Application application){
        // Float.parseFloat throws if the string resource is not a number.
        unitOfMeasureFromMeters = Float.parseFloat(application.getString(R.string.unit_of_measure_from_meters));
        PERMISSION_TO_FINE_LOCATION_STATUS = ContextCompat.checkSelfPermission(application, Manifest.permission.ACCESS_FINE_LOCATION);
    }


    /**
     * Longitude is the first parameter and latitude the second.
     */
    public static void instantiateValidLocation(double longitude, double latitude){
        LocationAppendix.mLatitude = latitude;
        LocationAppendix.mLongitude = longitude;
        LocationAppendix.isLocationAvailable = true;

        LocationAppendix.firstTime = false;
    }


    /**
     * Builds a temporary Location for the second point and returns Location.distanceTo, which is
     * in meters; its provider name does not affect the result.
     */
    public static float distanceLocations(Location a, double longitude, double latitude){
        Location b = new Location("o2");
        b.setLongitude(longitude);
        b.setLatitude(latitude);

        return a.distanceTo(b);
    }

}
