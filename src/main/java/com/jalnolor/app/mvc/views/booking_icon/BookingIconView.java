/*
 * Hosts a booking web page inside an inflated layout. The constructor sets up the WebView with the
 * caller's client, a progress-tracking chrome client and a script bridge, and the controller then
 * drives it through loadUrl, runJS, postUrl, back navigation and pause/resume. Pages reach the app
 * only through the bridge, which calls the weakly held listener when the page passes the current
 * identifier key. Windows the page opens become extra WebViews stacked over the layout and are
 * removed when they close.
 */
package com.jalnolor.app.mvc.views.booking_icon;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;

import com.jalnolor.app.R;
import com.jalnolor.app.mvc.controllers.booking_icon.BookingIconViewReceiveActions;
import com.jalnolor.app.mvc.model.global.prefs.ValuesAppendix;
import com.jalnolor.app.mvc.network.manager.NetworkManager;
import com.jalnolor.app.mvc.services.PreferencesManager;
import com.google.firebase.analytics.FirebaseAnalytics;

import dmax.dialog.SpotsDialog;

import im.delight.android.webview.AdvancedWebView;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import okhttp3.Cookie;

import org.json.JSONException;
import org.json.JSONObject;

public class BookingIconView implements BookingIconViewReceiveActions {

    private final View frag;
    private final AdvancedWebView webPage;
    private final ProgressBar progressBar;

    /**
     * Held weakly by the view, the bridge and the pop-up client, so none of them keeps the
     * listener alive; every use checks get() for null.
     */
    private WeakReference<BookingIconViewListener> weakListener;

    /**
     * Cleared after the first URL containing "booking", so the checkout analytics event is logged
     * at most once per view instance.
     */
    private boolean oneTime = true;

    /**
     * Replaced on every showLoadingAnimation call; hideLoadingAnimation dismisses only the most
     * recent dialog.
     */
    private AlertDialog loadingDialog;

    public BookingIconView(LayoutInflater inflater,
                           ViewGroup container,
                           WebViewClient webViewClient,
                           BookingIconViewListener listener,
                           String identifierKey) {
        frag = inflater.inflate(R.layout.booking_icon,
                container, false);

        webPage = frag.findViewById(R.id.webView);

        progressBar = frag.findViewById(R.id.progress_webview);
        // SRC_IN keeps the progress drawable's shape but replaces its colour with red_line_color.
        progressBar.getProgressDrawable().setColorFilter(
                ContextCompat.getColor(frag.getContext(), R.color.red_line_color),
                PorterDuff.Mode.SRC_IN);

        weakListener = new WeakReference<>(listener);

        webPage.setWebViewClient(webViewClient);
        webPage.setVerticalScrollBarEnabled(true);
        // The bridge shares this view's weak listener reference and starts with identifierKey as
        // its token; page script reaches it as the global object "android".
        webPage.addJavascriptInterface(new JSBridgeObject(weakListener, identifierKey),
                "android");

        WebSettings webSettings = webPage.getSettings();
        // The new user agent is built by NetworkManager from the WebView's default string.
        String userAgent = NetworkManager.getUserAgent(webSettings.getUserAgentString());
        webSettings.setUserAgentString(userAgent);
        // These two settings send script-opened windows to onCreateWindow in
        // BookingWebChromeClient instead of letting them replace the current page.
        webSettings.setSupportMultipleWindows(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setSaveFormData(false);

        // Pinch zoom stays enabled while the on-screen zoom buttons are hidden.
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webPage.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            webPage.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        webPage.setWebChromeClient(new BookingWebChromeClient(this));
    }

    @Override
    public View getRootView() {
        return frag;
    }

    @Override
    public boolean GoBackIfPossible() {
        if (webPage.canGoBack()) {
            webPage.goBack();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void loadUrl(String url) {
        // url must not be null, because contains is called on it before anything else.
        if (url.contains("booking") && oneTime) {

            FirebaseAnalytics.getInstance(frag.getContext())
                    .logEvent(FirebaseAnalytics.Event.BEGIN_CHECKOUT, null);

            oneTime = false;
        }

        PreferencesManager.getInstance().getRegalSessionToken();

        webPage.loadUrl(url);
    }

    @Override
    public void runJS(String script) {
        // evaluateJavascript needs API 19; older devices run the script as a javascript: URL, and
        // in both branches any result is discarded.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webPage.evaluateJavascript(script, null);
        } else {
            webPage.loadUrl(String.format("javascript:%s", script));
        }
    }

    @Override
    public void postUrl(String url, String postData) {
        // A null postData becomes a null body; otherwise getBytes() encodes the string with the
        // platform default charset.
        webPage.postUrl(url, postData != null ? postData.getBytes() : null);
    }

    @Override
    public void post(Runnable runnable) {
        // Runs the runnable on the WebView's UI thread. Bridge callbacks arrive on a WebView
        // background thread, so their listeners can hand view work back through this.
        webPage.post(runnable);
    }

    private void initRegalCookie(String regalToken) {
        initCookieManager();

        CookieManager.getInstance()
                .setCookie(getDomain(),
                        String.format("%s=%s;", ".regsession", regalToken));
    }

    private void initCookieManager() {
        CookieManager cookieManager = CookieManager.getInstance();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.setAcceptCookie(true);
            cookieManager.setAcceptThirdPartyCookies(webPage,
                    true);
        } else {
            cookieManager.setAcceptCookie(true);
        }
    }

    private String getDomain() {
        return ValuesAppendix.LOGIN_BASE_URL;
    }

    private void initJalnolorCookie() {
        initCookieManager();

        CookieManager cookieManager = CookieManager.getInstance();
        Set<String> savedCookies = PreferencesManager.getInstance()
                .getSavedCookies();

        Set<Cookie> cookies = new HashSet<>();
        String domain = getDomain()
                .replace("https://", "")
                .replace("/", "");

        if (savedCookies != null) {

            for (String cookie : savedCookies) {
                if (cookie.contains("SESSION") || cookie.contains("web")) {

                    String cookieName = cookie.substring(0, cookie.indexOf("="));
                    String cookieValue = cookie
                            .substring(cookie.indexOf("=") + 1, cookie.indexOf(";"));

                    Cookie constructedCookie = new Cookie.Builder()
                            .name(cookieName)
                            .value(cookieValue)
                            .domain(domain)
                            .build();

                    cookies.add(constructedCookie);
                }
            }

            for (Cookie cookie : cookies) {
                cookieManager.setCookie(domain, String.format("%s=%s;",
                        cookie.name(), cookie.value()));
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                cookieManager.flush();
            }
        }
    }

    @Override
    public void showLoadingAnimation(String message) {
        // A new dialog is built on every call. The key listener returns true for every key,
        // including back, so only hideLoadingAnimation can close it.
        loadingDialog = new SpotsDialog(frag.getContext(), message, R.style.userLoadingDialogTheme);

        loadingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog,
                                 int keyCode,
                                 KeyEvent event) {
                return true;
            }
        });

        loadingDialog.show();
    }

    @Override
    public void hideLoadingAnimation() {
        // Null until the first show, so hiding before any show does nothing.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    @Override
    public void pauseWebView() {
        if (webPage != null) {
            webPage.onPause();
        }
    }

    @Override
    public void resumeWebView() {
        if (webPage != null) {
            webPage.onResume();
        }
    }

    private void clearCookiesAndCache(Context context) {
        CookieSyncManager.createInstance(context);
        CookieManager cookieManager = CookieManager.getInstance();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.removeAllCookies(null);
        } else {
            cookieManager.removeAllCookie();
        }
    }

    /**
     * Object exposed to page script. Most of its methods treat identifierKey as a one-time token:
     * the caller must pass the current value, the key is then replaced with a random UUID, and the
     * listener usually gets the new value to return to the page for its next call. A null key
     * rejects every call.
     */
    private static class JSBridgeObject {

        private WeakReference<BookingIconViewListener> weakListener;
        private String identifierKey;

        JSBridgeObject(WeakReference<BookingIconViewListener> weakListener, String key) {
            this.weakListener = weakListener;
            identifierKey = key;
        }

        /**
         * Unlike the other methods, this one does not renew the key, and since the message must
         * equal the key, the listener receives the key itself.
         */
        @JavascriptInterface
        public void receiveInputMessage(String message) {
            if (identifierKey != null) {
                if (identifierKey.equals(message)) {
                    BookingIconViewListener listener = weakListener.get();
                    if (listener != null) {
                        listener.handleMessage(message);
                    }
                }
            }
        }

        @JavascriptInterface
        public void receiveInputJson(String json, String funcName, String popSaver) {
            if (identifierKey != null) {
                if (identifierKey.equals(popSaver)) {
                    // The key is renewed before parsing, so malformed JSON still uses up the old
                    // token, and failedToReceiveInputJSON gets the new key.
                    identifierKey = UUID.randomUUID().toString();
                    BookingIconViewListener listener = weakListener.get();
                    if (listener != null) {
                        try {
                            // The JSONObject is built only to check the string parses; the
                            // listener receives the original json text.
                            new JSONObject(json);

                            if (identifierKey != null) {
                                listener.receiveInputJSON(json, funcName, identifierKey);
                            } else {
                                listener.receiveInputJSON(json, funcName, "");
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            listener.failedToReceiveInputJSON(identifierKey);
                        }
                    }
                }
            }
        }

        @JavascriptInterface
        public void failedToGoBack(String popSaver) {
            if (identifierKey != null) {
                if (identifierKey.equals(popSaver)) {
                    // The renewed key goes to the listener, so the page needs it for its next
                    // guarded call.
                    identifierKey = UUID.randomUUID().toString();
                    BookingIconViewListener listener = weakListener.get();
                    if (listener != null) {
                        listener.failedToGoBack(identifierKey);
                    }
                }
            }
        }

        @JavascriptInterface
        public void userSuccessfullyRegister(String popSaver, boolean success) {
            if (identifierKey != null) {
                if (identifierKey.equals(identifierKey)) {
                    identifierKey = UUID.randomUUID().toString();
                    BookingIconViewListener listener = weakListener.get();
                    if (listener != null) {
                        // The listener receives the popSaver the page sent, not the renewed key.
                        listener.userSuccessfullyRegister(popSaver, success);
                    }
                }
            }
        }

        @JavascriptInterface
        public void saveUserCredentials(String credentials, String popSaver) {
            if (identifierKey != null) {
                if (identifierKey.equals(popSaver)) {
                    identifierKey = UUID.randomUUID().toString();
                    BookingIconViewListener listener = weakListener.get();
                    if (listener != null) {
                        // The credentials string is passed on unchanged together with the newly
                        // generated key.
                        listener.saveUserCredentials(credentials, identifierKey);
                    }
                }
            }
        }
    }

    /**
     * Chrome client that holds the view weakly, so a WebView that outlives the view does not keep
     * it. It builds pop-up windows and shows or hides the progress bar.
     */
    private static class BookingWebChromeClient extends WebChromeClient {

        final WeakReference<BookingIconView> page;

        BookingWebChromeClient(BookingIconView bookingIconView) {
            page = new WeakReference<>(bookingIconView);
        }

        @Override
        public boolean onCreateWindow(final WebView view, boolean isDialog,
                                      boolean isUserGesture,
                                      Message message) {
            final BookingIconView fragmentPage = page.get();
            // If the view has been collected, returning false tells WebView that no window was
            // created.
            if (fragmentPage == null) {
                return false;
            }

            CookieSyncManager.createInstance(view.getContext());
            CookieSyncManager.getInstance().startSync();

            // The pop-up gets only JavaScript enabled, with no password saving. It does not copy
            // the main page's user agent, zoom settings or script bridge.
            final WebView popupWindow = new WebView(fragmentPage.frag.getContext());

            popupWindow.setVerticalScrollBarEnabled(false);
            popupWindow.setHorizontalScrollBarEnabled(false);
            popupWindow.getSettings().setJavaScriptEnabled(true);
            popupWindow.getSettings().setSavePassword(false);

            popupWindow.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    BookingIconViewListener listener = fragmentPage.weakListener.get();

                    // With no listener, returning false lets the pop-up load any URL.
                    if (listener == null) {
                        return false;
                    }

                    // Facebook pages load inside the popup; every other host is intercepted
                    String currentHost = Uri.parse(url).getHost();
                    if ("m.facebook.com".equals(currentHost) ||
                            "www.facebook.com".equals(currentHost) ||
                            "mobile.facebook.com".equals(currentHost)) {

                        return false;
                    }

                    // Returning true cancels the load, so any URL outside the listed hosts never
                    // loads in the pop-up and nothing else is done with it.
                    return true;
                }
            });
            popupWindow.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onCloseWindow(WebView window) {
                    // The popup closed itself (e.g. a social login ended): take it off the page
                    if (fragmentPage.frag instanceof ViewGroup) {
                        ((ViewGroup) fragmentPage.frag).removeView(window);
                    }
                    window.destroy();
                }
            });
            // MATCH_PARENT makes the pop-up cover the whole page beneath it.
            popupWindow.setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));

            // If the root is not a ViewGroup, the pop-up is still handed to WebView but is never
            // shown.
            if (fragmentPage.frag instanceof ViewGroup) {
                ViewGroup fr = (ViewGroup) fragmentPage.frag;
                fr.addView(popupWindow);
            }

            // Passing the new WebView through the transport and sending the message is what
            // connects the pop-up to the opening page; returning true confirms that a window was
            // created.
            WebView.WebViewTransport transport = (WebView.WebViewTransport) message.obj;
            transport.setWebView(popupWindow);
            message.sendToTarget();
            return true;
        }

        @Override
        public void onProgressChanged(WebView view, int progress) {
            BookingIconView fragmentPage = page.get();
            if (fragmentPage != null) {
                // Progress runs from 0 to 100. The bar hides at exactly 100 and shows again as
                // soon as a new load reports a lower value.
                fragmentPage.progressBar.setVisibility(progress == 100 ?
                        View.INVISIBLE : View.VISIBLE);
            }
            super.onProgressChanged(view, progress);
        }
    }
}
