/*
 * Resolves each backend's base URL from its ApiType prefix, the system property and the stored
 * MAPI server address. getBaseUrl is evaluated on every call, so a property set at run time
 * applies to the next service built. applyServerSetting also moves the addresses held in
 * ValuesAppendix onto that host.
 */
package com.jalnolor.app.mvc.network.manager;

import com.jalnolor.app.mvc.model.global.prefs.ValuesAppendix;

/**
 * Base address of each backend. The system property "jalnolor.server" (e.g.
 * "http://127.0.0.1:18080/") points every backend at that host, each under its own prefix;
 * without it the code's own addresses stay (the MAPI SERVER and its host).
 */
public class ApiConfig {

    public static final String SERVER_PROPERTY = "jalnolor.server";

    private static final String DEFAULT_SERVER = "http://203.0.113.10:8080/mapi-service/";
    private static final String DEFAULT_HOST = "http://203.0.113.10:8080/";

    /**
     * Every prefix ends in "/", so each prefixed base URL also ends in "/", as Retrofit requires.
     */
    public enum ApiType {
        SERVER("mapi-service/"), BIGGER_PICTURE("bp/"), ORDERS("orders/"),
        YES_PLANET("yp/"), MY_JALNOLOR("cw/"), REGAL("regal/");

        public final String prefix;

        ApiType(String prefix) {
            this.prefix = prefix;
        }

        public String getBaseUrl() {
            return ApiConfig.getBaseUrl(this);
        }
    }

    /**
     * With the setting, the web addresses set from the resources (same host as SERVER) go to that
     * host too, so pages and images are asked of this machine.
     */
    public static void applyServerSetting() {
        String host = System.getProperty(SERVER_PROPERTY);
        if (host == null || host.isEmpty()) {
            return;
        }
        host = host.endsWith("/") ? host : host + "/";
        ValuesAppendix.SERVER = getBaseUrl(ApiType.SERVER);
        ValuesAppendix.BASE_URL = onHost(ValuesAppendix.BASE_URL, host);
        ValuesAppendix.IMAGE_BASE_URL = onHost(ValuesAppendix.IMAGE_BASE_URL, host);
        ValuesAppendix.LOGIN_BASE_URL = onHost(ValuesAppendix.LOGIN_BASE_URL, host);
        ValuesAppendix.BOOKING_UNFORMATTED_URL = onHost(ValuesAppendix.BOOKING_UNFORMATTED_URL, host);
    }

    /**
     * Only URLs on the default host are rewritten, and their path is kept: DEFAULT_HOST +
     * "img/a.jpg" becomes host + "img/a.jpg". Null and other URLs come back unchanged, so a second
     * run changes nothing.
     */
    private static String onHost(String url, String host) {
        return url != null && url.startsWith(DEFAULT_HOST) ? host + url.substring(DEFAULT_HOST.length()) : url;
    }

    public static String getBaseUrl(ApiType type) {
        String host = System.getProperty(SERVER_PROPERTY);
        if (host != null && !host.isEmpty()) {
            // For example, a property set to a host without a trailing "/" gives BIGGER_PICTURE
            // that host + "/" + "bp/".
            return (host.endsWith("/") ? host : host + "/") + type.prefix;
        }
        // Without the property, only SERVER has a stored override; the other backends fall back to
        // the default host plus their prefix.
        if (type == ApiType.SERVER) {
            return ValuesAppendix.SERVER != null ? ValuesAppendix.SERVER : DEFAULT_SERVER;
        }
        return DEFAULT_HOST + type.prefix;
    }
}
