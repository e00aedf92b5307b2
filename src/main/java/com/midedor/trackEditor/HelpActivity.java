package com.midedor.trackEditor;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the help page named by the "helpFile" extra, from the app's assets.
 */
public class HelpActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.setWebViewClient(new WebViewClient()); // links between help pages stay in this view
        setContentView(webView);
        webView.loadUrl("file:///android_asset/" + getIntent().getStringExtra("helpFile"));
    }
}
