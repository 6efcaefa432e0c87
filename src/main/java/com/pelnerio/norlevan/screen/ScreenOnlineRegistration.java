/*
 * Shows an online registration page for the phone number passed in the "phone_number" extra,
 * building its URL with MeetingApi. The page loads in a WebView with JavaScript on and no cache,
 * and RegistrationWebViewClient keeps links inside it while swapping a loading row and the page.
 * If setting up the layout or the action bar throws, the URL opens in an external browser instead
 * and the screen finishes.
 */
package com.pelnerio.norlevan.screen;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelnerio.esfp.R;
import com.pelnerio.norlevan.api.MeetingApi;

public class ScreenOnlineRegistration extends BaseScreen {

    private static final String CLASS_NAME = ScreenOnlineRegistration.class.getCanonicalName();

    String registrationUrl;
    private String phoneNumber;

    private WebView webView;
    private View loadingView;
    private WebViewClient webViewClient;

    public ScreenOnlineRegistration(){
        super(SCREEN_TYPE.ONLINE_REGISTRATION, CLASS_NAME);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        phoneNumber = getIntent().getStringExtra("phone_number");
        // The URL is built before the layout so the fallback path can use it too.
        registrationUrl = MeetingApi.buildRegistrationUrl(phoneNumber);

        try {
            setContentView(R.layout.view_simple_webview);
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }catch(Exception e){
            // Fall back to the external browser
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(registrationUrl));
            startActivity(intent);
            // On this path webView stays null, which onDestroy checks.
            finish();
            return;
        }

        webView = (WebView) findViewById(R.id.webview);
        loadingView = findViewById(R.id.top_row);
        webViewClient = new RegistrationWebViewClient();
        webView.setWebViewClient(webViewClient);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

        // From here RegistrationWebViewClient drives visibility: each page start shows the loading
        // row and each finish shows the page.
        webView.loadUrl(registrationUrl);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops any page still loading so it does not keep running after the screen is gone.
        if(webView != null)
            webView.stopLoading();
    }

    private class RegistrationWebViewClient extends WebViewClient{

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loads every link in this WebView and returns true, so navigation never leaves the
            // screen for a browser.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            loadingView.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            loadingView.setVisibility(View.VISIBLE);
            // INVISIBLE keeps the WebView's layout space while the loading row is shown.
            webView.setVisibility(View.INVISIBLE);
        }

    }

}
