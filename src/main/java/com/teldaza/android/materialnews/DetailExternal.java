/*
 * Shows a Post's original web page in an in-app WebView, with a loading progress bar and an
 * options menu for sharing, opening the page in an external browser and sharing the app.
 * setupViews reads the Post from the launching Intent, sets the title, and then calls initWebView.
 * initWebView wires the progress and error callbacks before it starts the load.
 */
package com.teldaza.android.materialnews;

import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.taltero.wordpress.fetcher.model.Post;
import com.taltero.wordpress.fetcher.util.NetworkState;

public class DetailExternal extends BaseActivity {

    /**
     * Post passed in the "detail:_id" Intent extra. setupViews must assign it before initWebView
     * runs, because the page load and the menu actions read its URLs.
     */
    private Post newsItem;
    private WebView webView;
    private ProgressBar progressBar;

    private void initWebView() {
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);

        webView = (WebView) findViewById(R.id.webView);
        // Built-in zoom turns on pinch zooming, and hiding the display controls keeps the
        // on-screen zoom buttons from appearing.
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setJavaScriptEnabled(true);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                progressBar.setProgress(progress);

                // Progress runs from 0 to 100, so the bar stays visible until the page reports
                // that it has finished.
                if (progress >= 100) {
                    progressBar.setVisibility(View.GONE);
                }
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // On a load error the WebView is hidden rather than left showing a broken page,
                // and NetworkState shows its error for this activity.
                webView.setVisibility(View.GONE);
                NetworkState.getInstance().showError(DetailExternal.this);
            }
        });

        webView.loadUrl(newsItem.getOriginalUrl());
    }

    private void shareApp() {
        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.share_app_text));
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.teldaza.android.materialnews");
        startActivity(sharingIntent);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.details_external;
    }

    @Override
    protected void setupViews() {
        newsItem = (Post) getIntent().getSerializableExtra("detail:_id");
        getSupportActionBar().setTitle(newsItem.getRealUrl());
        initWebView();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.options, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // These are independent ifs. Only the share-app branch returns true; every other match
        // falls through to the superclass handler.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        if (item.getItemId() == R.id.action_share_news) {
            shareArticle(newsItem);
        }
        if (item.getItemId() == R.id.action_open_browser) {
            // Opens the same original URL that the WebView loads, in whichever app handles
            // ACTION_VIEW.
            Intent myIntent = new Intent(Intent.ACTION_VIEW);
            myIntent.setData(Uri.parse(newsItem.getOriginalUrl()));
            startActivity(myIntent);
        }
        if (item.getItemId() == R.id.action_share_app) {
            shareApp();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
