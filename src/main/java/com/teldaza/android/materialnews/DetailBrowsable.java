/*
 * Shows a web page given by the "link" extra in a WebView, with a progress bar that tracks
 * loading. setupViews wraps the link in a Post titled with detail_title and sets the action bar
 * title. It then counts matching share targets and calls setupWebView, which configures the
 * WebView and loads the post's forward URL. Back always opens MainActivity and closes this screen,
 * and the menu offers sharing the app.
 */
package com.teldaza.android.materialnews;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.taltero.wordpress.fetcher.model.Post;
import com.taltero.wordpress.fetcher.util.NetworkState;

import java.util.List;

public class DetailBrowsable extends BaseActivity {

    private WebView webView;
    private ProgressBar progressBar;
    private Post detail;


    /**
     * Requires detail to be set already, as setupViews does before calling this. The progress bar
     * is reset to 0 and shown before loading starts.
     */
    private void setupWebView() {

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);

        webView = (WebView) findViewById(R.id.webView);

        WebSettings webSettings = webView.getSettings();
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        // JavaScript is on; pinch zoom works while the on-screen zoom buttons stay hidden.
        webSettings.setJavaScriptEnabled(true);

        webView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                progressBar.setProgress(progress);
                // The bar is hidden once progress reaches 100.
                if (progress >= 100) {
                    progressBar.setVisibility(View.GONE);
                }
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            // On a load error, the whole WebView is hidden and NetworkState shows its error for
            // this activity.
            public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
                    DetailBrowsable.this.webView.setVisibility(View.GONE);
                    NetworkState.getInstance().showError(DetailBrowsable.this);
            }
        });


        // Both clients are installed before loading, so progress and errors from the first load
        // reach them.
        webView.loadUrl(detail.getForwardUrl());
    }

    private void shareApp() {
        // Sends plain text with the share_app_text subject and the app's store listing address,
        // starting the activity without a chooser.
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_app_text));
        sharingIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.teldaza.android.materialnews");
        startActivity(sharingIntent);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.details_external;
    }

    @Override
    protected void setupViews() {
        // getStringExtra returns null when the extra is missing. Wrapping the link in a Post
        // supplies the title and the forward URL used by setupWebView.
        String link = getIntent().getStringExtra("link");

        detail = new Post(getString(R.string.detail_title), link);

        getSupportActionBar().setTitle(detail.getTitle());

        // Count the preferred apps that can share plain text
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        PackageManager packManager = getPackageManager();
        List<ResolveInfo> resolvedInfoList = packManager.queryIntentActivities(intent, 0);
        int prioritizedApps = 0;
        // The check runs at the top of each pass, so the loop stops on the pass after the third
        // match. Each activity examined also has its label and icon loaded.
        for (ResolveInfo resolveInfo : resolvedInfoList) {
            if(prioritizedApps > 2){
                break;
            }

            String packageName = resolveInfo.activityInfo.packageName;
            String activityName = resolveInfo.activityInfo.name;


            CharSequence title = resolveInfo.loadLabel(packManager);
            Drawable icon = resolveInfo.loadIcon(packManager);

            // A match is any resolved activity whose class name contains one of these three
            // composer names.
            if (activityName.contains("com.facebook.composer.shareintent")
                    || activityName.contains("com.twitter.android.composer.ComposerActivity")
                    || activityName.contains("com.google.android.gm.ComposeActivityGmail")) {
                prioritizedApps++;



            }
        }

        setupWebView();
    }

    @Override
    public void onBackPressed() {
        Log.d("IVTAG", "BACK PRESSED");
        // Back always starts MainActivity and finishes this screen, without calling super.
        startActivity(new Intent(this, MainActivity.class));
        this.finish();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.options, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home and share report the item as handled; any other item is left to super.
        boolean handled = true;
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else if (item.getItemId() == R.id.action_share_app) {
            shareApp();
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

}
