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

    public static String getBaseUrl(ApiType type) {
        String host = System.getProperty(SERVER_PROPERTY);
        if (host != null && !host.isEmpty()) {
            return (host.endsWith("/") ? host : host + "/") + type.prefix;
        }
        if (type == ApiType.SERVER) {
            return ValuesAppendix.SERVER != null ? ValuesAppendix.SERVER : DEFAULT_SERVER;
        }
        return DEFAULT_HOST + type.prefix;
    }
}
