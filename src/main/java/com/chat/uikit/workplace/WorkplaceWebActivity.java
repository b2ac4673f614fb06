/*
 * Checks the url extra before loading it into a full-screen WebView; a bad url shows a long toast
 * and closes the screen.
 */
package com.chat.uikit.workplace;

import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/** Shows the https page of the "url" extra. */
public class WorkplaceWebActivity extends AppCompatActivity {
    /** A complete https address: scheme https and a host. */
    public static boolean isValidUrl(String url) {
        if (url == null) return false;
        Uri uri = Uri.parse(url.trim());
        // The url is trimmed first, so surrounding spaces pass; an http address, or an https one
        // with an empty host, returns false.
        return "https".equalsIgnoreCase(uri.getScheme()) && uri.getHost() != null && !uri.getHost().isEmpty();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String url = getIntent().getStringExtra("url");
        if (!isValidUrl(url)) {
            Toast.makeText(this, "网页地址无效", Toast.LENGTH_LONG).show();
            finish();
            // finish does not end onCreate, so the return stops the WebView from being built.
            return;
        }
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.loadUrl(url.trim());
    }
}
