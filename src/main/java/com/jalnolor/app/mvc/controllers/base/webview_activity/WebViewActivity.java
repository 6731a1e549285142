/*
 * A standalone screen for one URL. Callers build the Intent with createIntent; onCreate reads the
 * two extras to title the toolbar and load the page, and back presses walk the WebView's history
 * before leaving. The up arrow, unlike back, finishes straight away.
 */
package com.jalnolor.app.mvc.controllers.base.webview_activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.jalnolor.app.R;

/**
 * Shows one web page, such as a film's trailer, under a toolbar with the given title. Back goes
 * back in the page's history first.
 */
public class WebViewActivity extends AppCompatActivity {

    /**
     * Keys shared by createIntent and onCreate; they must stay in step.
     */
    private static final String EXTRA_URL = "url";
    private static final String EXTRA_TITLE = "title";

    private WebView webView;

    public static Intent createIntent(Context context, String url, String title) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra(EXTRA_URL, url);
        intent.putExtra(EXTRA_TITLE, title);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // A missing title extra leaves the toolbar title null.
        getSupportActionBar().setTitle(getIntent().getStringExtra(EXTRA_TITLE));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        webView = findViewById(R.id.web_view);
        // JavaScript and a chrome client let video players run; links stay in this view.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient());

        String url = getIntent().getStringExtra(EXTRA_URL);
        // With no URL extra, the view stays blank.
        if (url != null) {
            // Addresses stored without a scheme, e.g. "www.example.com/trailer".
            if (!url.contains("://")) {
                url = "http://" + url;
            }
            webView.loadUrl(url);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Leaves at once, unlike back, which first walks the page history.
        finish();
        return true;
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
