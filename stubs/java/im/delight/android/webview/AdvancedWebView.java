/*
 * Stand-in for im.delight.android.webview.AdvancedWebView (the library is not served here),
 * written from the app's caller: it is inflated from a layout and only WebView's own methods
 * are called on it, so it is a plain WebView.
 */
package im.delight.android.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class AdvancedWebView extends WebView {

    public AdvancedWebView(Context context) {
        super(context);
    }

    public AdvancedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
