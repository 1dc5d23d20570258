package com.evrerel.app;

import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

public class PrivacyPolicyActivity extends BaseActivity {
    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        root = root(Ui.statusBarHeight(this));
        root.addView(nav(pageTitle()));
        WebView wv = new WebView(this);
        wv.setLayoutParams(new LinearLayout.LayoutParams(-1, 0, 1));
        WebSettings ws = wv.getSettings();
        ws.setJavaScriptEnabled(false);
        ws.setDefaultTextEncodingName("utf-8");
        wv.setWebViewClient(new WebViewClient());
        wv.loadUrl(pageUrl());
        root.addView(wv);
        setContentView(root);
    }
    protected String pageTitle() { return "隐私政策"; }
    protected String pageUrl() { return "file:///android_asset/privacy_policy.html"; }
    @Override public void onBackPressed() {
        if (root != null && root.getChildCount() > 0) finish();
        else super.onBackPressed();
    }
}
