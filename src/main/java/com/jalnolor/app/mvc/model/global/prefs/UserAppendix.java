/*
 * Holds the signed-in user's profile and long token as final fields, with one process-wide
 * instance kept in a static field beside an isLoggedIn flag. Constructors adapt two login response
 * shapes and plain values, and the formatUser factories adapt local details, user responses and
 * customers. setGlobalInstance installs the shared user, Logout clears it together with its stored
 * tickets and favorites, and RemoveUserFromShared drops the saved login keys. The expiry timestamp
 * is the only mutable instance field; setLongTokenExpirationTimestamp loads it and
 * checkIfUserTokenHasntExpired reads it.
 */
package com.jalnolor.app.mvc.model.global.prefs;

import android.content.SharedPreferences;

import com.jalnolor.app.mvc.controllers.cinemas_icon.CinemasIconFragment;
import com.jalnolor.app.mvc.controllers.local_details_icon.db.LocalDetail;
import com.jalnolor.app.mvc.model.sql.SQLCaller;
import com.jalnolor.app.mvc.network.cw_response.LoginResponse;
import com.jalnolor.app.mvc.network.yp_request.Customer;
import com.jalnolor.app.mvc.network.yp_response.UserResponse;
import com.jalnolor.app.mvc.services.PreferencesManager;
import com.google.gson.Gson;

import java.util.Calendar;
import java.util.Date;

public class UserAppendix {

    /**
     * Shared user returned by getInstance; null when nobody is signed in or after Logout.
     */
    private static UserAppendix currentUser;

    /**
     * Tracked apart from currentUser: setGlobalInstance sets it and Logout clears it.
     */
    public static boolean isLoggedIn = false;

    /**
     * Stays 0 until setLongTokenExpirationTimestamp runs, and a 0 makes
     * checkIfUserTokenHasntExpired return false.
     */
    private long userTokenExpirationTimestamp = 0L;


    public final String id;

    public final String name;
    public final String last_name;
    public final String email;
    public final String region;

    public final Integer favoriteSiteId;

    public final Boolean marketingConsent;


    public final String userLongJwtToken;
    public final String phone;


    /**
     * The numeric id becomes a string. A null token becomes empty so later isEmpty checks cannot
     * fail. Phone is empty, region null and consent false.
     */
    public UserAppendix(LoginResponse response) {
        this.id = String.valueOf(response.data.id);

        this.name = response.data.fn;
        this.last_name = response.data.ln;
        this.email = response.data.email1;

        if (response.data.token != null) {
            this.userLongJwtToken = response.data.token;
        } else {
            userLongJwtToken = "";
        }

        this.phone = "";

        this.region = null;
        // favSiteId is copied as is, including null.
        if (response.data.favSiteId != null) {
            this.favoriteSiteId = response.data.favSiteId;
        } else {
            this.favoriteSiteId = null;
        }
        this.marketingConsent = false;

    }

    /**
     * Same mapping for the other login response: the membership id is the user id and clubId
     * becomes the favorite site.
     */
    public UserAppendix(com.jalnolor.app.mvc.network.regal_response.LoginResponse response) {
        this.id = response.membershipId;

        this.name = response.firstName;
        this.last_name = response.lastName;
        this.email = response.email;

        if (response.memberToken != null) {
            this.userLongJwtToken = response.memberToken;
        } else {
            userLongJwtToken = "";
        }

        this.phone = response.mobilePhone;

        this.region = null;
        if (response.clubId != null) {
            this.favoriteSiteId = response.clubId;
        } else {
            this.favoriteSiteId = null;
        }
        this.marketingConsent = false;

    }


    //Public constructor UserAppendix
    public UserAppendix(String id, String name, String last_name, String email, String longJwtToken, String phone) {
        this.id = id;

        this.name = name;
        this.last_name = last_name;
        this.email = email;

        this.userLongJwtToken = longJwtToken;
        this.phone = phone;

        // Region and favorite site are left null and consent false.
        this.region = null;
        this.favoriteSiteId = null;
        this.marketingConsent = false;
    }

    /**
     * Phone is left empty, and the int site id is boxed into favoriteSiteId.
     */
    public UserAppendix(String id, String name, String last_name, String email,  String longJwtToken, String region, int chosen_cinema) {
        this.id = id;

        this.name = name;
        this.last_name = last_name;
        this.email = email;

        this.userLongJwtToken = longJwtToken;

        this.phone = "";

        this.region = region;
        this.favoriteSiteId = chosen_cinema;
        this.marketingConsent = false;
    }

    /**
     * Same as the previous constructor but with an explicit marketing consent.
     */
    public UserAppendix(String id, String name, String last_name, String email, String longJwtToken, String region,int chosen_cinema, boolean marketing_consent) {
        this.id = id;

        this.name = name;
        this.last_name = last_name;
        this.email = email;

        this.userLongJwtToken = longJwtToken;

        this.phone = "";

        this.region = region;
        this.favoriteSiteId = chosen_cinema;
        this.marketingConsent = marketing_consent;
    }

    //Public constructor UserAppendix
    public UserAppendix(String id, String name, String last_name, String email,String longJwtToken, String phone, boolean marketing_consent){
        this.id = id;

        this.name = name;
        this.last_name = last_name;
        this.email = email;

        this.userLongJwtToken = longJwtToken;
        this.phone = phone;

        this.region = null;
        this.favoriteSiteId = null;
        this.marketingConsent = marketing_consent;
    }

    // ************************************************
    // GET / SET methods
    // ************************************************


    public static UserAppendix getInstance() {
        // May return null; callers check before reading fields.
        return currentUser;
    }

    /**
     * isLoggedIn becomes true for any argument, including null.
     */
    public static void setGlobalInstance(UserAppendix new_instance) {
        currentUser = new_instance;

        isLoggedIn = true;
    }


    /**
     * Local details carry no token, so the current user's long token is kept, or an empty string
     * when there is none.
     */
    public static UserAppendix formatUser(LocalDetail localDetail) {

        String userLongJwtToken = "";

        if (currentUser != null){
            userLongJwtToken = currentUser.userLongJwtToken;
        }

        return new UserAppendix(String.valueOf(localDetail.getId()), localDetail.getFirstName(), localDetail.getLastName(), localDetail.getEmailAddress(),  userLongJwtToken, localDetail.getPhoneNumber(), localDetail.getMarketingConsent());
    }

    public static UserAppendix formatUser(UserResponse response) {

        // The response's access token becomes the long token; customer and consents must be
        // non-null.
        return new UserAppendix(response.customer.id, response.customer.firstName, response.customer.lastName, response.customer.email, response.accessToken.accessToken, response.customer.phoneNumber, response.customer.consents.marketingConsent);
    }

    /**
     * longJwtToken becomes userLongJwtToken.
     */
    public static UserAppendix formatUser(Customer customer, String longJwtToken) {
        // consents must be non-null, since marketing consent is read from it.
        return new UserAppendix(customer.id, customer.firstName, customer.lastName, customer.email, longJwtToken, customer.phoneNumber, customer.consents.marketingConsent);
    }
    // --------------------------

    public void setLongTokenExpirationTimestamp(SharedPreferences sp){
        // A missing key reads as 0, and then the user's own token is stored through
        // setNewLongToken.
        long ts = sp.getLong("token_expiration", 0L);
        if (ts == 0L) {
            setNewLongToken(sp);
        }
        // Assigned even when 0, so a user without a stored expiry counts as expired.
        userTokenExpirationTimestamp = ts;
    }

    public static void Logout(SharedPreferences sp) {

        // Ticket rows are deleted before currentUser is cleared, because the user id is read from
        // it.
        if (UserAppendix.getInstance() != null){
            SQLCaller.getInstance().eticketHandler.deleteAllEticketsAssociatedWithUser(UserAppendix.getInstance().id);
            SQLCaller.getInstance().eticketDetailsHandler.deleteAllUnlistedItems();
        }



        UserAppendix.currentUser = null;
        isLoggedIn = false;

        // All favorite cinemas are removed whether or not a user was set.
        SQLCaller.getInstance().cinemaHandler.RemoveAllUserFavorites();

        CinemasIconFragment.shouldUpdateCinemaOnAppear = true;
        // Forces the cinema list to refresh and drops the ticket update stamp so tickets are
        // fetched again.
        ValuesAppendix.TypesCycle.USER_ETICKETS_LAST_UPDATE.remove(sp);

    }

    /**
     * Only removes the stored keys; the in-memory user and isLoggedIn stay as they are, which is
     * Logout's job.
     */
    public static void RemoveUserFromShared(SharedPreferences sp){
        sp.edit().remove("token_expiration")
                .remove("user_details")
                .remove("isLogin")
                .apply();
    }

    public boolean checkIfUserTokenHasntExpired() {

        Calendar cal1 = Calendar.getInstance();
        Calendar cal2 = Calendar.getInstance();
        // Now is cut to whole seconds but set as milliseconds, so both values are compared as raw
        // numbers and the stored timestamp acts as seconds. Example: stored 2000 and now 1500
        // seconds gives true.
        cal1.setTimeInMillis(new Date().getTime() / 1000);
        cal2.setTimeInMillis(userTokenExpirationTimestamp);

        return cal1.before(cal2);
    }

    public void setNewLongToken(SharedPreferences sp){
        // An empty token is not stored; the sp argument is not read here.
        if (!this.userLongJwtToken.isEmpty()) {
            PreferencesManager.getInstance().setTitanToken(userLongJwtToken);

        }
    }

    public static String getUserLongJwtToken(){

        // Returns an empty string rather than null when nobody is signed in.
        if (UserAppendix.getInstance() != null) {
            return UserAppendix.getInstance().userLongJwtToken;
        }
        return "";
    }


    // ************************************************
    // Service functions
    // ************************************************


    public String toJson() {
        // Serialises this instance, whether or not it is the shared currentUser.
        return new Gson().toJson(this);
    }

}
