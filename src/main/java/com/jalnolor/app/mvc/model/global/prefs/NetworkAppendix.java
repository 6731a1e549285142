/*
 * Builds request addresses for the content API, booking pages and images from static values in
 * ValuesAppendix, and maps integer codes to login and API result enums. getAPIUrl assembles the
 * server, path, key, extra params, territory and a fixed group flag, and APIObjectTypes.getAPIUrl
 * picks the path for each content type. getBookingUrl returns a Single so that one branch can
 * fetch a token over the network while the others complete at once with a formatted URL.
 * getImageUrl adds a device-size suffix to an image name.
 */
package com.jalnolor.app.mvc.model.global.prefs;

import android.content.Context;
import android.util.Log;

import com.jalnolor.app.R;
import com.jalnolor.app.mvc.network.yp_users.UserApiController;
import com.jalnolor.app.mvc.services.PreferencesManager;

import io.reactivex.Single;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;

import retrofit2.HttpException;

public class NetworkAppendix {


    /**
     * Outcome of a login call, each paired with its integer code.
     */
    public static enum PostLoginResult{
        USER_DETAILS(1), FACEBOOK_USER_DETAILS(2), LOGIN_CREDENTIALS_FAILED(-7200), INTERNET_ERROR(-2);

        public final int code;

        PostLoginResult(int code) {
            this.code = code;
        }
        /**
         * Only -7200, 1 and 2 are recognised; any other code, including -2, maps to
         * INTERNET_ERROR.
         */
        public static PostLoginResult BuildFromTag(int rawValue) {
            switch (rawValue) {
                case -7200:
                    return LOGIN_CREDENTIALS_FAILED;
                case 1:
                    return USER_DETAILS;
                case 2:
                    return FACEBOOK_USER_DETAILS;
                default:
                    return INTERNET_ERROR;
            }
        }
    }

    /**
     * Content types to fetch and final load states, each with an integer code that BuildFromTag
     * maps back.
     */
    public static enum APIObjectTypes{
        MOVIES(0), MOVIE_DETAILS_NARROWED(1), MOVIE_DETAILS_FULL(2),
        CINEMAS(3), BANNERS(4), EVENTS(5),
        FINISHED_WITH_ERORRS(-69), FINISIHED_SUCCESSFULLY(36),
        NONE(-2);

        public final int code;

        APIObjectTypes(int code) {
            this.code = code;
        }

        /**
         * Unrecognised codes map to NONE instead of throwing.
         */
        public static APIObjectTypes BuildFromTag(int rawValue) {
            switch (rawValue) {
                case -69:
                    return FINISHED_WITH_ERORRS;
                case 36:
                    return FINISIHED_SUCCESSFULLY;
                case 0:
                    return MOVIES;
                case 1:
                    return MOVIE_DETAILS_NARROWED;
                case 2:
                    return MOVIE_DETAILS_FULL;

                case 3:
                    return CINEMAS;
                case 4:
                    return BANNERS;
                case 5:
                    return EVENTS;

                default:
                    return NONE;
            }
        }


        /**
         * Only content types get a path; EVENTS, the two finish markers and NONE fall through the
         * switch and return an empty string.
         */
        public String getAPIUrl() {

            String url = "";
            switch (this) {
                case MOVIES:
                    url = NetworkAppendix.getAPIUrl("group/eventMasters", "");
                    break;
                case MOVIE_DETAILS_NARROWED:
                    // Both detail types request the same eventMasters URL with full=true.
                    url = NetworkAppendix.getAPIUrl("group/eventMasters", "&full=true");
                    break;
                case MOVIE_DETAILS_FULL:
                    url = NetworkAppendix.getAPIUrl("group/eventMasters", "&full=true");
                    break;

                case CINEMAS:
                    url = NetworkAppendix.getAPIUrl("group/sites", "&full=true");
                    break;
                case BANNERS:
                    url = NetworkAppendix.getAPIUrl("banner", "");
                    break;
            }
            return url;
        }
    }

    public static String getAPIUrl(String pathToContent, String params) {
        // params is appended right after the key, so it must start with "&". Example: server "S/",
        // path "banner", key "K" and params "" give "S/banner?key=K" before the territory and
        // group parts.
        String api_url = String.format("%s%s?key=%s%s", ValuesAppendix.SERVER, pathToContent, ValuesAppendix.KEY, params);

        // The selected country's territory is used only when selection is enabled and a country is
        // set; otherwise DEFAULT_TERRITORY is used.
        if (ValuesAppendix.COUNTRY_SELECTION_AVAILABLE && ValuesAppendix.COUNTRY != null){
            api_url = api_url + String.format("&territory=%s", ValuesAppendix.COUNTRY.ParameterAPI());
        } else {
            api_url = api_url + String.format("&territory=%s", ValuesAppendix.DEFAULT_TERRITORY);
        }


        // Every URL ends with group=true, after the territory.
        api_url = api_url + "&group=true";

        return api_url;
    }


    /**
     * provider must be non-null, since it is compared with equals. Any provider other than MAPI
     * falls through to the BP template on the synchronous path.
     */
    public static Single<String> getBookingUrl(Context context, final int yp_site_id, int yp_id, String provider, String eventCode) {

        Log.e("eventCode", eventCode);

        // Two resource flags decide whether a stored user token is looked up and which token path
        // is taken.
        boolean is_my_jalnolor_available = context.getResources().getBoolean(R.bool.my_jalnolor_is_available);
        boolean is_local_details_available = context.getResources().getBoolean(R.bool.local_details_is_available);

        String territory_domain = ValuesAppendix.DEFAULT_TLD_DOMAIN;
        if (ValuesAppendix.COUNTRY_SELECTION_AVAILABLE) {
            // With selection enabled the country's domain replaces the default; the final copy
            // lets the error fallback below reuse it.
            territory_domain = ValuesAppendix.COUNTRY.getTLDomain();
        }
        final String fallback_territory_domain = territory_domain;

        final UserAppendix current_user = UserAppendix.getInstance();

        String token_hash = "";

        // If user, add the customer details
        if (current_user != null && (is_my_jalnolor_available || is_local_details_available)) {
            // The access token is read only when a user exists and one of the flags is on; null
            // becomes an empty string.
            token_hash = PreferencesManager.getInstance().getAccessToken();
            if (token_hash == null) {
                token_hash = "";
            }
        }

        // Holds the literal text "null" unless the my_jalnolor branch replaces it, and that text
        // goes into the MAPI URL.
        String longJwtTokenValue = "null";

        // With my_jalnolor on, the stored long token is used directly; it is an empty string when
        // no user is set.
        if (is_my_jalnolor_available) {
            // Takes the stored long token directly; it is an empty string when no user is set.
            longJwtTokenValue = UserAppendix.getUserLongJwtToken();

        } else if (current_user != null && is_local_details_available) {

            // This branch needs a user, local details on and my_jalnolor off, and fetches a token
            // over the network only for the two known providers.
            UserApiController userApiController = new UserApiController(true);
            if (provider.equals(ValuesAppendix.MAPI)) {

                // retry resubscribes up to 3 more times, and only while the error is an HTTP 401.
                // Any other error, or a 401 after the retries, falls to onErrorReturn, which
                // builds the MAPI URL with "null" as the token.
                return userApiController.getTitanToken(token_hash, yp_site_id, yp_id, provider, eventCode).retry(3, new Predicate<Throwable>() {
                    @Override
                    public boolean test(Throwable e) throws Exception {
                        return e instanceof HttpException && ((HttpException) e).code() == 401;
                    }
                }).onErrorReturn(new Function<Throwable, String>() {
                    @Override
                    public String apply(@NonNull Throwable throwable) throws Exception {
                        return String.format(ValuesAppendix.BOOKING_UNFORMATTED_URL,
                                fallback_territory_domain,
                                yp_site_id + "_Res",
                                yp_id,
                                "null");
                    }
                });

            } else if (provider.equals(ValuesAppendix.BIGGER_PICTURE)) {

                // Same retry and fallback rule as the MAPI branch, but the fallback fills the BP
                // template with the site id, event code and "null".
                return userApiController.getTitanToken(token_hash, yp_site_id, yp_id, provider, eventCode).retry(3, new Predicate<Throwable>() {
                    @Override
                    public boolean test(Throwable e) throws Exception {
                        return e instanceof HttpException && ((HttpException) e).code() == 401;
                    }
                }).onErrorReturn(new Function<Throwable, String>() {
                    @Override
                    public String apply(@NonNull Throwable throwable) throws Exception {
                        return String.format(ValuesAppendix.BOOKING_UNFORMATTED_URL_BP,
                                yp_site_id,
                                eventCode,
                                "null");
                    }
                });
            }
        }

        // Synchronous path: the MAPI template takes the domain, the site id with "_Res" appended,
        // the id and the chosen token text.
        if (provider.equals(ValuesAppendix.MAPI)) {
            return Single.just(String.format(ValuesAppendix.BOOKING_UNFORMATTED_URL,
                    territory_domain,
                    yp_site_id + "_Res",
                    yp_id,
                    longJwtTokenValue));
        } else {
            // The BP template receives only the site id and the event code here.
            return Single.just(String.format(ValuesAppendix.BOOKING_UNFORMATTED_URL_BP,
                    yp_site_id,
                    eventCode));
        }


    }

    /**
     * Appends "-md" on phones and "-lg" on tablets before inserting the name into IMAGE_BASE_URL,
     * which must hold one %s. Example: "poster" on a tablet becomes "poster-lg".
     */
    public static String getImageUrl(String image_name){
        String image_url = "";

        String device = "-";
        if (!ValuesAppendix.IS_TABLET){
            device = device + "md";
        } else {
            device = device + "lg";
        }

        image_url = String.format(ValuesAppendix.IMAGE_BASE_URL, image_name + device);

        return image_url ;
    }

}
