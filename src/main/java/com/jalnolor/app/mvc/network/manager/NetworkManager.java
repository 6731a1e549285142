/*
 * Owns the single OkHttp client and a cache of Retrofit instances keyed by base URL, which all
 * share that client and one Gson. The client's interceptor stamps the stored header values on
 * every outgoing request. Controllers call create with an ApiType, and the resulting URL picks or
 * builds the Retrofit. Header values are read under the same instance lock that guards
 * setHMACConfig and create.
 */
package com.jalnolor.app.mvc.network.manager;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Process-wide holder of the OkHttp client and the Retrofit instances, one per base URL. The
 * header values come from the current CrownClubConfig when each request is sent, so a config set
 * after a service was built still applies to it.
 */
public class NetworkManager {

    private static final String APP_USER_AGENT = "JalnolorApp/Android";

    /**
     * Created lazily by getInstance, whose synchronized check keeps it to one instance.
     */
    private static NetworkManager instance;

    private final Gson gson = new Gson();
    private final OkHttpClient client;
    private final Map<String, Retrofit> retrofits = new HashMap<>();
    /**
     * Changed only through setHMACConfig and read by addHeaders.
     */
    private final CrownClubConfig config = new CrownClubConfig();

    private NetworkManager() {
        client = new OkHttpClient.Builder()
                .addInterceptor(chain -> chain.proceed(addHeaders(chain.request())))
                .build();
    }

    public static synchronized NetworkManager getInstance() {
        if (instance == null) {
            instance = new NetworkManager();
        }
        return instance;
    }

    /**
     * Merges the non-null fields of the given config into the current one, so setting one value
     * keeps the others.
     */
    public synchronized void setHMACConfig(CrownClubConfig cfg) {
        // Null fields are skipped, so a value once set can only be replaced by another non-null
        // value, never cleared here.
        if (cfg.getBiggerPictureToken() != null) config.setBiggerPictureToken(cfg.getBiggerPictureToken());
        if (cfg.getSessionToken() != null) config.setSessionToken(cfg.getSessionToken());
        if (cfg.getMemberToken() != null) config.setMemberToken(cfg.getMemberToken());
        if (cfg.getX_Signature() != null) config.setX_Signature(cfg.getX_Signature());
    }

    private synchronized Request addHeaders(Request request) {
        Request.Builder builder = request.newBuilder();
        // A request that sets its own Authorization header keeps it, as the bookings and user
        // calls do. The BP token fills it only when it is absent.
        if (config.getBiggerPictureToken() != null && request.header("Authorization") == null) {
            builder.header("Authorization", "Bearer " + config.getBiggerPictureToken());
        }
        if (config.getSessionToken() != null) builder.header("X-Session-Token", config.getSessionToken());
        if (config.getMemberToken() != null) builder.header("X-Member-Token", config.getMemberToken());
        if (config.getX_Signature() != null) builder.header("X-Signature", config.getX_Signature());
        return builder.build();
    }

    /**
     * A Retrofit service of the given interface for the given base URL (ending in "/").
     */
    public synchronized <T> T create(Class<T> service, String baseUrl) {
        // This runs under the instance lock, so two threads asking for the same base URL share one
        // Retrofit.
        Retrofit retrofit = retrofits.get(baseUrl);
        if (retrofit == null) {
            // RxJava2CallAdapterFactory.create() makes synchronous calls, so each Single runs its
            // request on the thread that subscribes to it. Controllers without subscribeOn leave
            // that thread to their callers.
            retrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .build();
            retrofits.put(baseUrl, retrofit);
        }
        return retrofit.create(service);
    }

    /**
     * A Retrofit service of the given interface for the given backend; the base URL is read from
     * ApiConfig on each call.
     */
    public <T> T create(Class<T> service, ApiConfig.ApiType type) {
        // The URL is looked up on every call, so setting the server property later makes the next
        // call build a Retrofit for the new address.
        return create(service, ApiConfig.getBaseUrl(type));
    }

    public Gson getGson() {
        return gson;
    }

    /**
     * The WebView's own user agent with the app's marker appended.
     */
    public static String getUserAgent(String userAgent) {
        return userAgent + " " + APP_USER_AGENT;
    }
}
