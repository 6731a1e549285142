/*
 * Holds app-wide configuration as static fields that SetUpStaticValuesFromRes fills from resources
 * and SharedPreferences, so it has to run before other code reads any of them. It chooses the
 * base, image, login and booking addresses either from a stored country choice or from resource
 * defaults, then calls ApiConfig.applyServerSetting. The Country enum turns a stored country key
 * into domain, API and header codes. TypesCycle keeps per-data timestamps in SharedPreferences to
 * decide when cached data is stale. performAppUpgradeIfNeededBasedOnVersionCode clears one of
 * those timestamps for installs upgrading from an old version code.
 */
package com.jalnolor.app.mvc.model.global.prefs;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.Log;
import android.view.View;

import com.jalnolor.app.R;
import com.jalnolor.app.mvc.network.manager.ApiConfig;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class ValuesAppendix {

    public static final String CINEMAS = "cinemas";
    public static final String MOVIES = "movies";
    public static final String BANNERS = "banners";

    /**
     * Stay empty unless country selection is off, when SetUpStaticValuesFromRes fills them from
     * resources.
     */
    public static String DEFAULT_TLD_DOMAIN = "";
    public static String DEFAULT_TERRITORY = "";

    private static String DEVICE_LAYOUT_DIRECTION;

    public static String SERVER;
    public static String KEY;
    public static String LAN_LOCALE_CODE;
    public static boolean UNLIMITED_AVAILABLE;
    public static boolean USER_BASE_AVAILABLE;
    public static boolean EXPERIENCES_AVAILABLE = true;
    public static boolean IS_TABLET;

    /**
     * Starts true and is replaced by the first_time preference, which also defaults to true when
     * never stored.
     */
    public static boolean FIRST_TIME = true;
    public static boolean USER_PRESS_NOT_NOW;
    public static String[] defaultAttrs;
    public static String[] showingInOrderedAttributes;

    public static String NOW_BOOKING_VALUE;
    public static String COMING_SOON_VALUE;

    public static String MAPI = "mapi";

    public static String ETICKET_ITEM_DATE_FORMAT;
    public static String ETICKET_ITEM_TIME_FORMAT;

    /**
     * Stays null when country selection is on but no country has been stored;
     * GetClassificationRating checks for that.
     */
    public static Country COUNTRY;
    public static boolean COUNTRY_SELECTION_AVAILABLE;

    public static String IMAGE_BASE_URL;
    public static String BASE_URL;
    public static String BOOKING_UNFORMATTED_URL;
    public static String BOOKING_UNFORMATTED_URL_BP;

    public static String LOGIN_BASE_URL;
    public static String REGAL_SERVER_KEY;

    public static String BIGGER_PICTURE = "biggerPicture";

    /**
     * Must run before any URL or flag here is read, since apart from the declared defaults none
     * has a value until then. ApiConfig.applyServerSetting is called only at the end, after SERVER
     * and every URL field have been assigned.
     */
    public static void SetUpStaticValuesFromRes(Resources resources, SharedPreferences prefs)
    {
        SERVER = "http://203.0.113.10:8080/mapi-service/";
        KEY = "MAPI";
        // Maps the configuration's layout direction to the string rtl or ltr; any value other than
        // RTL counts as ltr.
        if(resources.getConfiguration().getLayoutDirection()  == View.LAYOUT_DIRECTION_RTL){
            DEVICE_LAYOUT_DIRECTION = "rtl";
        }
        else{
            DEVICE_LAYOUT_DIRECTION = "ltr";
        }

        LAN_LOCALE_CODE = resources.getString(R.string.locale_code);

        UNLIMITED_AVAILABLE = resources.getBoolean(R.bool.unlimited_available);
        USER_BASE_AVAILABLE = resources.getBoolean(R.bool.user_base_available);
        EXPERIENCES_AVAILABLE = resources.getBoolean(R.bool.experience_available);
        IS_TABLET = resources.getBoolean(R.bool.isTablet);


        FIRST_TIME = prefs.getBoolean("first_time", true);
        USER_PRESS_NOT_NOW = prefs.getBoolean("user_press_not_now", false);

        NOW_BOOKING_VALUE = resources.getString(R.string.homepage_now_booking);
        COMING_SOON_VALUE = resources.getString(R.string.homepage_coming_soon);

        ETICKET_ITEM_DATE_FORMAT = resources.getString(R.string.my_eticket_date_format);
        ETICKET_ITEM_TIME_FORMAT = resources.getString(R.string.my_eticket_time_format);


        // HANDLE COUNTRY SELECTION

        COUNTRY_SELECTION_AVAILABLE = resources.getBoolean(R.bool.country_selection_available);


        // When selection is on but the country_selection preference is empty, COUNTRY,
        // REGAL_SERVER_KEY and the URL fields keep whatever they held before, which on a first run
        // is null.
        if (COUNTRY_SELECTION_AVAILABLE)
        {
            String countryShared = prefs.getString("country_selection", "");
            if (!countryShared.equals(""))
            {
                // For a stored value of ie, COUNTRY becomes IE, REGAL_SERVER_KEY becomes IE and
                // the base_url resource is formatted with the domain ie; any unrecognised value
                // falls back to UK.
                COUNTRY = Country.BuildFromShared(countryShared);
                REGAL_SERVER_KEY = COUNTRY.getXCircuitValue();
                BASE_URL = String.format(resources.getString(R.string.base_url), COUNTRY.getTLDomain());

                IMAGE_BASE_URL = BASE_URL + resources.getString(R.string.image_base_url);
                BOOKING_UNFORMATTED_URL = resources.getString(R.string.booking_url);

                LOGIN_BASE_URL = BASE_URL + resources.getString(R.string.login_base_url);
            }
        }
        else
        {
            BOOKING_UNFORMATTED_URL_BP = "https://uat-ecom.ticketing.example/site/%s?code=%s&languageId=he-IL&saleChannelCode=web";
            // Without selection the country is fixed to IL, yet the domain used for BASE_URL comes
            // from the default_tld_domain_extention resource rather than from
            // COUNTRY.getTLDomain().
            COUNTRY = Country.IL;
            DEFAULT_TERRITORY = resources.getString(R.string.default_territory);
            DEFAULT_TLD_DOMAIN = resources.getString(R.string.default_tld_domain_extention);
            BASE_URL = String.format(resources.getString(R.string.base_url), DEFAULT_TLD_DOMAIN);

            IMAGE_BASE_URL = BASE_URL + resources.getString(R.string.image_base_url);
            BOOKING_UNFORMATTED_URL = resources.getString(R.string.booking_url);
            // Takes two format arguments: the first goes into the path and the second into the
            // code query parameter.
            BOOKING_UNFORMATTED_URL_BP = "https://tickets3.cinema.example/site/%s?code=%s&languageId=he-IL&saleChannelCode=web";

            LOGIN_BASE_URL = BASE_URL + resources.getString(R.string.login_base_url);
        }

        // Loaded outside both branches, so they are set even when no stored country exists.
        defaultAttrs = resources.getStringArray(R.array.presenter_filter_dialog_default_attr);
        showingInOrderedAttributes = resources.getStringArray(R.array.showing_in_ordered_attributes);
        ApiConfig.applyServerSetting();
    }


    /**
     * Reads the stored version code, which is 0 when absent. Below 97 the cinemas timestamp is
     * removed so that CINEMAS_LAST_UPDATE.ShouldRefreshData next returns true; then 143 is written
     * every time. A fresh install with 0 goes through the removal with nothing to remove, while a
     * stored 120 skips it and is simply overwritten.
     */
    public static void performAppUpgradeIfNeededBasedOnVersionCode(SharedPreferences prefs)
    {
        int current = prefs.getInt("versionCode", 0);
        int changes = 143;

        if (current < 97)
            TypesCycle.CINEMAS_LAST_UPDATE.remove(prefs);

        prefs.edit().putInt("versionCode", changes).apply();
    }


    /**
     * Builds a lookup key from the rating in lower case: with selection on and COUNTRY set to IE,
     * a rating PG gives iepg; otherwise it gives ratepg. A null rating throws.
     */
    public static String GetClassificationRating(String rating)
    {
        String ret;
        if (COUNTRY_SELECTION_AVAILABLE && COUNTRY != null)
            ret = COUNTRY.RetrieveSharedKey() + rating.toLowerCase();
        else
            ret = "rate" + rating.toLowerCase();
        return ret;
    }


    /**
     * Each mapping method below handles IL and IE explicitly and treats every other constant as
     * UK.
     */
    public enum Country
    {
        IL, IE, UK;

        /**
         * Matching is exact and case-sensitive, so uk, an empty string or IL in capitals all give
         * UK.
         */
        public static Country BuildFromShared(String shared)
        {
            Country ret = UK; //Default case
            if (shared.equals("il"))
                ret = IL;
            else if (shared.equals("ie"))
                ret = IE;
            return ret;
        }


        /**
         * Inverse of BuildFromShared: for each constant c, BuildFromShared(c.RetrieveSharedKey())
         * returns c.
         */
        public String RetrieveSharedKey()
        {
            String shared = "uk";
            if (this.equals(Country.IL))
                shared = "il";
            else if (this.equals(Country.IE))
                shared = "ie";
            return shared;
        }

        /**
         * Same as RetrieveSharedKey except for UK, which gives gb here instead of uk.
         */
        public String ParameterAPI()
        {
            String api = "gb";
            if (this.equals(IL))
                api = "il";
            else if (this.equals(Country.IE))
                api = "ie";
            return api;
        }

        /**
         * Returns 0 for IL, 4 for IE and 3 for UK; the initial 0 is always replaced by one of the
         * branches.
         */
        public int getPaddingToZerosNumber()
        {
            int ret = 0;
            if (this.equals(Country.IL))
                ret = 0;
            else if (this.equals(Country.IE))
                ret = 4;
            else
                ret = 3;

            return ret;
        }

        public String getTLDomain()
        {
            if (this.equals(IL))
                return "co.il";
            else if (this.equals(IE))
                return "ie";
            else
                return "co.uk";
        }

        /**
         * Used by SetUpStaticValuesFromRes as REGAL_SERVER_KEY; UK maps to CW, not to its own
         * name.
         */
        public String getXCircuitValue()
        {
            if (this.equals(IL))
                return "IL";
            else if (this.equals(IE))
                return "IE";
            else
                return "CW";
        }
    }


    /**
     * Each constant pairs a SharedPreferences key, holding the last update time in milliseconds,
     * with a refresh cycle in hours. A cycle of 0 makes ShouldRefreshData return true on every
     * check unless the stored time lies at least an hour in the future.
     */
    public enum TypesCycle
    {
        MOVIE_LAST_UPDATE("data_last_update", 0),
        MOVIE_FULL_LAST_UPDATE("fulls_last_update", 0),
        CINEMAS_LAST_UPDATE("cinemas_last_update", 0),
        HERO_LAST_UPDATE("hero_last_update", 24),
        USER_ETICKETS_LAST_UPDATE("user_etickets_last_update", 0),
        /**
         * 24 * 14 = 336 hours, so this cycle lasts 14 days.
         */
        CHECK_AGAIN_NOTIFICATIONS("check_again_notifications", 24 * 14);


        public final String codeName;
        public final int cycleInHours;


        TypesCycle(String codeName, int cycleInHours)
        {
            this.codeName = codeName;
            this.cycleInHours = cycleInHours;
        }


        /**
         * Compares whole elapsed hours with cycleInHours. TimeUnit truncates, so with a 24-hour
         * cycle, 23 h 59 min gives 23 and false, while 30 h gives true. A key never stored reads
         * as 0, the epoch, which exceeds every cycle here and forces a refresh.
         */
        public boolean ShouldRefreshData(SharedPreferences prefs)
        {
            boolean ret;
            Date date = new Date();
            Date dateLastUpdate = new Date(prefs.getLong(codeName, 0));
            // Only used to make the logged last-update time readable.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            long diff = date.getTime() - prefs.getLong(codeName, 0);
            long diff_in_hours = TimeUnit.HOURS.convert(diff, TimeUnit.MILLISECONDS);
            Log.w("ShouldRefreshData()", this.codeName + " last update "
                    + diff_in_hours + " hours, "
                    + simpleDateFormat.format(dateLastUpdate) + "UPDATE CY: " + cycleInHours);

            ret = (diff_in_hours >= cycleInHours);
            return ret;
        }


        /**
         * Stores the current time. apply() updates the in-memory preferences at once and writes to
         * disk in the background, so an immediate ShouldRefreshData already sees the new time.
         */
        public void InsertNewDataCycle(SharedPreferences prefs)
        {
            Date date = new Date();
            prefs.edit().putLong(codeName, date.getTime()).apply();
        }

        /**
         * Returns the epoch, Date(0), when nothing has been stored.
         */
        public Date getLastUpdateTime(SharedPreferences prefs)
        {
            return new Date(prefs.getLong(codeName, 0));
        }


        /**
         * After removal the next ShouldRefreshData reads 0 and returns true.
         */
        public void remove(SharedPreferences prefs)
        {
            prefs.edit().remove(codeName).apply();
        }
    }

}
