/*
 * Chooses how to present a video from the launching intent's extras. A non-blank url or linkUrl is
 * played in an embedded WebView. Otherwise a non-blank feedId goes to WeChatSDK.launchMiniProgram,
 * with a retry prompt if that returns false; otherwise a non-blank finder name gets a follow
 * prompt; with none of these the activity shows a toast and finishes. showWeb wraps the WebView in
 * a FrameLayout so a page's fullscreen view can be laid over it, and customView and
 * customViewCallback are shared by onShowCustomView, onHideCustomView and onBackPressed. Direct
 * media links are wrapped in a generated page with a video element rather than loaded as pages.
 */
package com.evrerel.app;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class VideoPromptActivity extends BaseActivity {
    private WebView webView;
    private ProgressBar progress;
    private FrameLayout webContainer;
    private View customView;
    private WebChromeClient.CustomViewCallback customViewCallback;

    /**
     * isDirectVideo compares these against the lowercased URL after the query string is cut off.
     */
    private static final String[] DIRECT_VIDEO_EXT = {".mp4", ".m3u8", ".mov", ".webm", ".mkv", ".flv"};

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Each branch below adds its content under the navigation bar in root and calls
        // setContentView(root) itself.
        root = root(Ui.statusBarHeight(this));
        String type = getIntent().getStringExtra("type");
        String title = getIntent().getStringExtra("title");
        if (title == null || title.trim().isEmpty()) {
            // This fallback title is used when the extra is missing or blank: "replay" and "live"
            // get their own titles, and any other type, including null, gets the course-playback
            // title.
            title = "replay".equals(type) ? "精选回放" : ("live".equals(type) ? "直播" : "课程播放");
        }
        root.addView(nav(title));

        String feedId = getIntent().getStringExtra("feedId");
        String finderName = getIntent().getStringExtra("finderUserName");
        // finderUserName takes precedence, and the "finder" extra is read only when it is absent
        // or blank.
        if (finderName == null || finderName.trim().isEmpty()) finderName = getIntent().getStringExtra("finder");
        String url = getIntent().getStringExtra("url");
        String linkUrl = getIntent().getStringExtra("linkUrl");

        // 有 URL 时优先在 WebView 内播放，其次按视频号拉起
        if ((url != null && url.trim().length() > 0) || (linkUrl != null && linkUrl.trim().length() > 0)) {
            // url wins over linkUrl when both are non-blank, and the value passed on is not
            // trimmed.
            String playUrl = (url != null && url.trim().length() > 0) ? url : linkUrl;
            showWeb(playUrl);
            return;
        }
        if (feedId != null && feedId.trim().length() > 0) {
            // Empty strings stand in for a null finder name or title, so the path builder never
            // receives null.
            boolean launched = WeChatSDK.launchMiniProgram(
                    WeChatSDK.buildChannelVideoPath(feedId, finderName == null ? "" : finderName, title == null ? "" : title));
            // On success the activity closes. On failure the prompt offers a button that opens the
            // same feedId another way.
            if (launched) {
                finish();
            } else {
                showChannelsPrompt(type, feedId);
            }
            return;
        }
        if (finderName != null && finderName.trim().length() > 0) {
            showFinderPrompt(title == null || title.trim().isEmpty() ? "视频号" : title);
            return;
        }

        // This is reached only when url, linkUrl, feedId and both finder extras are all null or
        // blank.
        toast("暂无可播放的视频");
        setContentView(root);
        finish();
    }

    // 视频号：拉起失败时给出说明并提供去微信打开的入口
    private void showChannelsPrompt(final String type, final String feedId) {
        LinearLayout wrap = Ui.linear(this, LinearLayout.VERTICAL);
        wrap.setGravity(Gravity.CENTER);
        wrap.setPadding(Ui.dp(this, 32), 0, Ui.dp(this, 32), 0);

        TextView icon = Ui.text(this, "🎬", 56, Ui.TEXT);
        icon.setGravity(Gravity.CENTER);
        wrap.addView(icon);

        TextView t1 = Ui.text(this, "视频号内容需在微信中播放", 18, Ui.TEXT, true);
        wrap.addView(t1);

        TextView t2 = Ui.text(this, "点击下方按钮，将自动唤起微信并打开该视频", 14, Ui.MUTED);
        t2.setGravity(Gravity.CENTER);
        t2.setPadding(0, Ui.dp(this, 10), 0, Ui.dp(this, 28));
        wrap.addView(t2);

        TextView btn = Ui.text(this, "▶  在微信中播放", 17, 0xffffffff, true);
        btn.setGravity(Gravity.CENTER);
        btn.setMinimumHeight(Ui.dp(this, 48));
        btn.setPadding(Ui.dp(this, 40), 0, Ui.dp(this, 40), 0);
        Ui.bg(btn, Ui.gradient(this, Ui.PINK, Ui.PRIMARY_DARK, 24));
        // Live items open through openChannelsLive and every other type through openChannelsFeed,
        // both with the same feedId.
        btn.setOnClickListener(v -> {
            if ("live".equals(type)) {
                WeChatSDK.openChannelsLive(feedId);
            } else {
                WeChatSDK.openChannelsFeed(feedId);
            }
        });
        wrap.addView(btn);

        // A height of 0 with weight 1 lets the prompt fill the vertical space the navigation bar
        // leaves.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, 0, 1);
        root.addView(wrap, lp);
        setContentView(root);
    }

    // 仅有视频号昵称：引导在微信中关注并观看
    private void showFinderPrompt(String name) {
        LinearLayout wrap = Ui.linear(this, LinearLayout.VERTICAL);
        wrap.setGravity(Gravity.CENTER);
        wrap.setPadding(Ui.dp(this, 32), 0, Ui.dp(this, 32), 0);

        TextView icon = Ui.text(this, "🎬", 56, Ui.TEXT);
        wrap.addView(icon);

        TextView t1 = Ui.text(this, "请在微信中关注视频号", 18, Ui.TEXT, true);
        wrap.addView(t1);

        // The name shown is the argument onCreate passes, which is the page title, or a fixed
        // default when the title is blank.
        TextView t2 = Ui.text(this, "点击下方按钮打开微信，搜索并关注「" + name + "」完成操作", 14, Ui.MUTED);
        t2.setGravity(Gravity.CENTER);
        t2.setPadding(0, Ui.dp(this, 10), 0, Ui.dp(this, 28));
        wrap.addView(t2);

        TextView btn = Ui.text(this, "打开微信", 17, 0xffffffff, true);
        btn.setGravity(Gravity.CENTER);
        btn.setMinimumHeight(Ui.dp(this, 48));
        btn.setPadding(Ui.dp(this, 40), 0, Ui.dp(this, 40), 0);
        Ui.bg(btn, Ui.gradient(this, Ui.PINK, Ui.PRIMARY_DARK, 24));
        btn.setOnClickListener(v -> WeChatSDK.openWeChat());
        wrap.addView(btn);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, 0, 1);
        root.addView(wrap, lp);
        setContentView(root);
    }

    // 其他 URL：WebView 内播放
    @SuppressLint("SetJavaScriptEnabled")
    private void showWeb(String url) {
        // This is a 2dp strip above the web content; onProgressChanged fills it and hides it once
        // loading reaches 100.
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100);
        root.addView(progress, new LinearLayout.LayoutParams(-1, Ui.dp(this, 2)));

        webContainer = new FrameLayout(this);
        webView = new WebView(this);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // This lets the autoplay attribute in the generated video page start playback without a
        // tap.
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

        // Setting a WebViewClient keeps link navigation inside this WebView, which gives
        // onBackPressed history to walk with canGoBack.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (progress != null) {
                    progress.setProgress(newProgress);
                    progress.setVisibility(newProgress >= 100 ? View.GONE : View.VISIBLE);
                }
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                // A second fullscreen request while one is showing is declined at once through its
                // callback, so at most one custom view is attached.
                if (customView != null) {
                    callback.onCustomViewHidden();
                    return;
                }
                customView = view;
                customViewCallback = callback;
                // The custom view is added with MATCH_PARENT over the same container while the
                // WebView is hidden.
                webView.setVisibility(View.GONE);
                webContainer.addView(customView, new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            }

            @Override
            public void onHideCustomView() {
                // This reverses onShowCustomView and then tells the page the view is gone. The
                // null check makes a repeated call do nothing.
                if (customView != null) {
                    customView.setVisibility(View.GONE);
                    webContainer.removeView(customView);
                    customView = null;
                    webView.setVisibility(View.VISIBLE);
                    if (customViewCallback != null) customViewCallback.onCustomViewHidden();
                }
            }
        });

        FrameLayout.LayoutParams wp = new FrameLayout.LayoutParams(-1, -1);
        webContainer.addView(webView, wp);
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-1, 0, 1);
        root.addView(webContainer, cp);

        // Media files are loaded as generated HTML, with the media URL itself as the base URL of
        // that page.
        if (isDirectVideo(url)) {
            webView.loadDataWithBaseURL(url, videoPageHtml(url), "text/html", "utf-8", null);
        } else {
            webView.loadUrl(url);
        }
        setContentView(root);
    }

    private boolean isDirectVideo(String url) {
        if (url == null || url.length() == 0) return false;
        // For example, "a.MP4?t=1" becomes "a.mp4", which ends with ".mp4" and matches.
        String u = url.split("\\?")[0].toLowerCase();
        for (String ext : DIRECT_VIDEO_EXT) {
            if (u.endsWith(ext)) return true;
        }
        return false;
    }

    private String videoPageHtml(String url) {
        // 转义后再写入 HTML 属性，防止 URL 中的引号破坏页面结构
        String safeUrl = url.replace("&", "&amp;").replace("'", "&#39;").replace("\"", "&quot;")
                .replace("<", "&lt;").replace(">", "&gt;");
        // Because & is replaced first, the entities added by the later replacements are not
        // escaped twice. The result sits in a single-quoted src attribute, and the page shows the
        // video centred with object-fit contain on a black full-height body.
        return "<!doctype html><html><head><meta charset='utf-8'><meta name='viewport' content='width=device-width,initial-scale=1,viewport-fit=cover'><style>html,body{margin:0;height:100%;background:#000;display:flex;align-items:center;justify-content:center;overflow:hidden}video{width:100%;height:100%;max-height:100%;object-fit:contain;background:#000}</style></head><body><video src='" + safeUrl + "' controls autoplay playsinline webkit-playsinline></video></body></html>";
    }

    @Override
    protected void onDestroy() {
        // Only showWeb creates the WebView, so in the other branches it stays null and there is
        // nothing to release.
        if (webView != null) webView.destroy();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back first leaves fullscreen, much as onHideCustomView does. If no custom view is
        // showing, it walks WebView history, and only then closes the activity.
        if (customView != null) {
            webContainer.removeView(customView);
            customView = null;
            webView.setVisibility(View.VISIBLE);
            if (customViewCallback != null) customViewCallback.onCustomViewHidden();
            return;
        }
        if (webView != null && webView.canGoBack()) { webView.goBack(); return; }
        super.onBackPressed();
    }
}
