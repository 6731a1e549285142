/*
 * Wraps one SharedPreferences store for login state, tokens, cookies and push-opened movie data.
 * All state is held in static fields, so every getInstance caller sees the same store, and
 * initPreferencesManager must run first or every read or write hits a null mPrefs. Each setter
 * opens a fresh editor, writes one or a few keys and applies them. Getters return null or false
 * when a key was never written. The registered password is the only value held in memory instead
 * of the store.
 */
package com.jalnolor.app.mvc.services;

import android.app.Application;
import android.content.SharedPreferences;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.HashSet;
import java.util.Set;

/**
 * <p>
 * Stores app details such as tokens, login state and cookies locally in shared preferences
 * </p>
 */
public class PreferencesManager {

    public static final String APP_INSTANCE_ID = "app_instance_id";
    private static final String ANDROID_TOKEN = "android_token";
    private static final String KEY_APP = "JalnolorPref";
    private static final String MOVIE_CODE = "movie_code_tag";
    private static final String USER_OPEN_MOVIE_PAGE = "user_opened_movie_page";
    private static final String PRESLOGIN_COOKIES = "cookies_from_pres_login";

    /**
     * These keys are public, so other code can read the same entries straight from the
     * preferences.
     */
    public static final String ACCESS_TOKEN = "access_token";
    public static final String REFRESH_TOKEN = "refresh_token";
    public static final String BIGGER_PICTURE_TOKEN = "bigger_picture_token";

    public static final String REGAL_SESSION_TOKEN = "session_token";
    public static final String REGAL_MEMBER_TOKEN = "member_token";

    private static PreferencesManager instance;
    /**
     * This is null until initPreferencesManager is called; a later call replaces it for every user
     * of the class.
     */
    private static SharedPreferences mPrefs;
    /**
     * Each write assigns a new editor here before using it, so the field carries nothing from one
     * call to the next.
     */
    private static SharedPreferences.Editor mEditor;
    /**
     * This lives only in the static field, so it is gone when the process ends.
     */
    private static String registeredPassword;

    /**
     * The instance has no fields of its own; it only gives access to the static state.
     */
    public static PreferencesManager getInstance() {
        if (instance == null) {
            instance = new PreferencesManager();
        }
        return instance;
    }

    public static void initPreferencesManager(Application app, SharedPreferences preferences) {
        mPrefs = preferences;
    }

    private PreferencesManager() {

    }

    public void setAppInstanceId(String appInstanceId) {
        // apply() updates the in-memory values at once and writes them to disk in the background.
        mEditor = mPrefs.edit();
        mEditor.putString(APP_INSTANCE_ID, appInstanceId);
        mEditor.apply();
    }

    /**
     * @return - returns app's instance id
     */
    public String getAppInstanceId() {
        return mPrefs.getString(APP_INSTANCE_ID, null);
    }

    /**
     * @param token - android notification token
     */
    public void setAndroidToken(String token) {
        mEditor = mPrefs.edit();
        mEditor.putString(ANDROID_TOKEN, token);
        mEditor.apply();
    }

    /**
     * @return - android notification token
     */
    public String getAndroidToken() {
        // When nothing is stored yet, the token is taken from Firebase and cached. If that call
        // returns null, the next call asks Firebase again.
        String androidNotificationToken = mPrefs.getString(ANDROID_TOKEN, null);
        if (androidNotificationToken == null) {
            // if the token is null initialize it
            androidNotificationToken = FirebaseInstanceId.getInstance().getToken();
            setAndroidToken(androidNotificationToken);
        }
        return androidNotificationToken;
    }

    public String getMovieCode() {
        return mPrefs.getString(MOVIE_CODE, null);
    }

    /**
     * Returns false, boxed, when the flag was never set.
     */
    public Boolean didUserOpenPush() {
        return mPrefs.getBoolean(USER_OPEN_MOVIE_PAGE, false);
    }

    /**
     * Writes false instead of removing the key; the getter returns false in both cases.
     */
    public void removeUserOpenPush() {
        mEditor = mPrefs.edit();
        mEditor.putBoolean(USER_OPEN_MOVIE_PAGE, false);
        mEditor.apply();
    }

    /**
     * The flag and the code are saved in one edit with commit(), which writes synchronously and
     * ignores the result. The code is stored quoted, so "ABC" is saved and later returned by
     * getMovieCode as "'ABC'".
     */
    public void setMovieCode(String movieCode) {
        mEditor = mPrefs.edit();
        mEditor.putBoolean(USER_OPEN_MOVIE_PAGE, true);
        mEditor.putString(MOVIE_CODE, String.format("'%s'", movieCode));
        mEditor.commit();
    }

    /**
     * @param cookies Saves presLogin cookies
     */
    public void saveCookies(HashSet<String> cookies) {
        // Any set already stored under this key is replaced in full, not merged.
        mEditor = mPrefs.edit();
        mEditor.remove(PRESLOGIN_COOKIES);
        mEditor.putStringSet(PRESLOGIN_COOKIES, cookies);
        mEditor.apply();
    }

    /**
     * @return - Returns all saved cookies
     */
    public Set<String> getSavedCookies() {
        return mPrefs.getStringSet(PRESLOGIN_COOKIES, null);
    }

    /**
     * @return - access token
     */
    public String getAccessToken() {
        return mPrefs.getString(ACCESS_TOKEN, null);
    }

    /**
     * @return - refresh token
     */
    public String getRefreshToken() {
        return mPrefs.getString(REFRESH_TOKEN, null);
    }

    public void setRefreshToken(String token) {
        mEditor = mPrefs.edit();
        mEditor.putString(REFRESH_TOKEN, token);
        mEditor.apply();
    }

    public void setAccessToken(String token) {
        mEditor = mPrefs.edit();
        mEditor.putString(ACCESS_TOKEN, token);
        mEditor.apply();
    }

    /**
     * This uses a raw key string instead of a constant, and this class has no getter for it.
     */
    public void setTitanToken(String token) {
        mEditor = mPrefs.edit();
        mEditor.putString("titan_token", token);
        mEditor.apply();
    }

    /**
     * @param value sets to TRUE if user is logged in or not
     */
    public void setIsLogin(boolean value) {
        // Written as false by the schema upgrade in SQLHelper as well as by login code.
        mEditor = mPrefs.edit();
        mEditor.putBoolean("isLogin", value);
        mEditor.apply();
    }

    /**
     * @return TRUE if user is logged in and false if not
     */
    public boolean getIsLogin() {
        return mPrefs.getBoolean("isLogin", false);
    }

    /**
     * @param value - sets true if user has gone though login screen
     */
    public void setShouldLoginRegularUser(boolean value) {
        mEditor = mPrefs.edit();
        mEditor.putBoolean("shouldLoginRegularUser", value);
        mEditor.apply();
    }

    /**
     * @param value - sets if user was going through facebook login process
     */
    public void setShouldLoginFBUser(boolean value) {
        mEditor = mPrefs.edit();
        mEditor.putBoolean("shouldLoginFBUser", value);
        mEditor.apply();
    }

    /**
     * @return - returns TRUE if user was going through facebook login process
     */
    public boolean getShouldLoginFBUser() {
        return mPrefs.getBoolean("shouldLoginFBUser", false);
    }

    /**
     * @return - returns TRUE if user has gone though login
     */
    public boolean getShouldLoginRegularUser() {
        // Returns false when the flag was never written.
        return mPrefs.getBoolean("shouldLoginRegularUser", false);
    }

    /**
     * @return - registered username
     */
    public String getRegisteredUsername() {
        return mPrefs.getString("registered_username", null);
    }

    /**
     * @return - registered password, held in memory only, never in the shared preferences
     */
    public String getRegisteredPassword() {
        return registeredPassword;
    }

    public void setRegisteredUsername(String username) {
        mEditor = mPrefs.edit();
        mEditor.putString("registered_username", username);
        mEditor.apply();
    }

    /**
     * Only the static field is set; nothing is written to SharedPreferences.
     */
    public void setRegisteredPassword(String password) {
        registeredPassword = password;
    }

    /**
     * removes username and password from shared pref and memory
     */
    public void removeUserCredentials() {
        // Clears the in-memory password and removes both the registered_password and
        // registered_username keys in one apply.
        registeredPassword = null;
        mEditor = mPrefs.edit();
        mEditor.remove("registered_password");
        mEditor.remove("registered_username");
        mEditor.apply();
    }

    /**
     * @param token - session token
     */
    public void setRegalSessionToken(String token) {
        mEditor = mPrefs.edit();
        mEditor.putString(REGAL_SESSION_TOKEN, token);
        mEditor.apply();
    }

    /**
     * @return - session token
     */
    public String getRegalSessionToken() {
        return mPrefs.getString(REGAL_SESSION_TOKEN, null);
    }

    /**
     * @param token - Bigger picture token
     */
    public void setBiggerPictureToken(String token) {
        mEditor = mPrefs.edit();
        mEditor.putString(BIGGER_PICTURE_TOKEN, token);
        mEditor.apply();
    }

    /**
     * @return - Bigger picture token
     */
    public String getBiggerPictureToken() {
        return mPrefs.getString(BIGGER_PICTURE_TOKEN, null);
    }

    /**
     * @param token - member token
     */
    public void setRegalMemberToken(String token) {
        mEditor = mPrefs.edit();
        mEditor.putString(REGAL_MEMBER_TOKEN, token);
        mEditor.apply();
    }

    /**
     * @return - member token
     */
    public String getRegalMemberToken() {
        return mPrefs.getString(REGAL_MEMBER_TOKEN, null);
    }
}
