package com.calravik.retail.android;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows a notification's landing page, the URI the activity is started with, in a WebView.
 */
public final class LandingPageActivity extends Activity {
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final WebView webView = new WebView(this);
        // With a client set, links open inside this WebView instead of in another app.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        // Without a URI the page stays blank.
        if (getIntent().getData() != null) {
            webView.loadUrl(getIntent().getData().toString());
        }
    }
}
