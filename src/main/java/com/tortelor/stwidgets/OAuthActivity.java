/*
 * Runs an OAuth authorization inside a WebView. onCreate applies the saved theme, shows the layout
 * and loads the client's authorize URL. The custom WebViewClient inspects each navigation. Once a
 * URL starting with "stwidgets" and containing "code=" appears, handleRedirect stores the code
 * parameter in AppSettings and finishes the activity.
 */
package com.tortelor.stwidgets;

import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.tortelor.stwidgets.Helpers.AppSettings;
import com.tortelor.stwidgets.Helpers.ThemeApplier;

import timber.log.Timber;

public class OAuthActivity extends AppCompatActivity {
    private WebView webView;

    private void handleRedirect(String redirectUri) {
        Uri parsedUri = Uri.parse(redirectUri);
        String code = parsedUri.getQueryParameter("code");
        if (code != null) {
            // Stored in the shared settings instance so other code can read it after this activity
            // closes; with no code parameter the activity stays open.
            AppSettings.getInstance(this).authCode = code;
            Timber.tag("OAuth").d("Got a URL Code.");
            finish();
        }

    }

    void loadAuthPage() {
        try {
            this.webView.setWebViewClient(new OAuthActivity.OAuthWebViewClient());
            WebSettings settings = this.webView.getSettings();
            settings.setJavaScriptEnabled(true);
            SmartThingsClient helper = new SmartThingsClient(this);
            String requestUrl = helper.getAuthorizeUrl();
            this.webView.loadUrl(requestUrl);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppSettings appSettings = AppSettings.getInstance(this);
        ThemeApplier themeApplier = new ThemeApplier(this);
        // The theme is applied before super.onCreate so the views created below use it.
        themeApplier.setThemeAndApply(appSettings.getTheme());
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.oauth_screen);
        this.webView = (WebView) this.findViewById(R.id.web_oauth);
        this.loadAuthPage();
    }

    private class OAuthWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            // Returning true keeps the WebView from loading the custom-scheme redirect; every
            // other URL returns false and loads normally.
            if(url.startsWith("stwidgets") && url.contains("code=")) {
                OAuthActivity.this.handleRedirect(url);
                return true;
            } else {
                Timber.tag("OAuth").v("URL does not yet contain a code.");
                return false;
            }
        }
    }
}
