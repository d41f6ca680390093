/*
 * Shows a fixed about screen in which the link, the mail address and the social icons each hold
 * their target string in the view tag, and a shared click listener reads that tag to launch a
 * browser, a mail chooser or the dialer. The version label counts taps. After enough taps it
 * stores a large max_lines preference and reports this to the backend on a worker thread, showing
 * the HTTP outcome as a toast. View setup runs inside the base activity's onCreate sequence, and
 * the options menu handles up navigation and sharing the app.
 */
package com.teldaza.android.materialnews;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.taltero.wordpress.fetcher.fetch.ContentLoader;
import com.taltero.wordpress.fetcher.util.Preferences;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class AboutActivity extends BaseActivity {

    TextView blogTitleView;
    TextView blogUrlView;
    TextView blogMailView;
    ImageView facebookView;
    ImageView twitterView;
    TextView versionView;

    /**
     * Counts version taps, with -1 marking the unlock as done so later taps are ignored. It is an
     * instance field, so a recreated activity starts again at 0.
     */
    int taps = 0;

    private void openUrl(String urlString) {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(urlString));
        startActivity(intent);
    }

    /**
     * EXTRA_EMAIL takes a String array, here holding the one address, and the chooser lets the
     * user pick which app sends it.
     */
    private void sendMail(String mail) {
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setType("vnd.android.cursor.item/email");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{mail});
        startActivity(Intent.createChooser(intent, "Send mail using..."));
    }

    /**
     * ACTION_DIAL opens the dialer with the number from the "tel:" URI filled in but does not
     * place the call.
     */
    private void dial(String tel) {
        Intent callIntent = new Intent(Intent.ACTION_DIAL);
        callIntent.setData(Uri.parse("tel:" + tel));
        startActivity(callIntent);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_about;
    }

    /**
     * Runs from BaseActivity.onCreate after the content view and toolbar exist, so findViewById
     * and getSupportActionBar are ready. Each clickable view keeps its target in its tag, which
     * ActionClickListener reads back on a tap.
     */
    @Override
    protected void setupViews() {
        getSupportActionBar().setTitle(getString(R.string.prefs_about_title));
        blogTitleView = (TextView) findViewById(R.id.about_fragment_blog_title);
        blogTitleView.setText("Example News");
        blogUrlView = (TextView) findViewById(R.id.about_fragment_blog_url);
        blogUrlView.setText("http://www.news-portal.example/");
        blogUrlView.setTag(blogUrlView.getText());
        blogUrlView.setOnClickListener(new ActionClickListener(ACTION_OPEN));
        blogMailView = (TextView) findViewById(R.id.about_fragment_blog_mail);
        blogMailView.setText("info@news-portal.example");
        blogMailView.setTag(blogMailView.getText());
        blogMailView.setOnClickListener(new ActionClickListener(ACTION_MAIL));
        facebookView = (ImageView) findViewById(R.id.about_fragment_facebook);
        facebookView.setTag("https://www.facebook.com/ExampleNews?ref=bookmarks");
        facebookView.setOnClickListener(new ActionClickListener(ACTION_OPEN));
        twitterView = (ImageView) findViewById(R.id.about_fragment_twitter);
        twitterView.setTag("https://twitter.com/ExampleNews");
        twitterView.setOnClickListener(new ActionClickListener(ACTION_OPEN));
        versionView = (TextView) findViewById(R.id.about_fragment_version_tv);

        // Tapping the version several times unlocks unlimited lines
        versionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("IVTAG", "unlockTaps: " + taps);
                if (taps < 0) {
                    return;
                }
                taps++;
                // Trace: taps 1 to 5 only count. The sixth tap makes taps 6, which passes this
                // check, and taps then drops to -1, so this block runs at most once per activity
                // instance.
                if (taps > 5) {
                    taps = -1;
                    Preferences.putInt("max_lines", 9999, Preferences.getPrefs(getApplicationContext()).edit());

                    // The change is reported as a GET to the content loader's base URL, with the
                    // stored app id as a query parameter.
                    final String url = String.format(
                            "%s/save?app_id=%s&json=set_max_lines",
                            ContentLoader.getInstance(getApplicationContext()).getBaseUrl(),
                            Preferences.getString("app_id", getApplicationContext())
                    );
                    // The request runs on an AsyncTask because Android does not allow network
                    // access on the main thread.
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            try {
                                HttpClient httpClient = new DefaultHttpClient();
                                HttpGet get = new HttpGet(url);
                                HttpResponse resp = httpClient.execute(get);
                                Log.d("IVTAG", "Requested: " + url);
                                final StatusLine status = resp.getStatusLine();

                                // The status is captured on the worker thread, and the toast is
                                // posted to the UI thread. Any status other than 200 is shown as
                                // an error.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (status.getStatusCode() == 200) {
                                            Toast.makeText(AboutActivity.this, "Success!", Toast.LENGTH_LONG).show();
                                        } else {
                                            Toast.makeText(AboutActivity.this, "Error!", Toast.LENGTH_LONG).show();
                                        }
                                    }
                                });

                            } catch (IOException e) {
                                // On a network failure only the stack trace is printed and no
                                // toast appears, although the preference was already saved before
                                // the request.
                                e.printStackTrace();
                            }
                            return null;
                        }
                    }.execute();
                }
            }
        });
    }

    private static final int ACTION_OPEN = 1;
    private static final int ACTION_MAIL = 2;
    private static final int ACTION_DIAL = 3;

    /**
     * Performs one of three actions, fixed when the listener is built, on the String stored in the
     * clicked view's tag. An action code outside the three does nothing.
     */
    private class ActionClickListener implements View.OnClickListener {
        int action;

        public ActionClickListener(int action) {
            this.action = action;
        }

        @Override
        public void onClick(View v) {
            String value = (String)v.getTag();
            switch (action) {
                case ACTION_OPEN:
                    openUrl(value);
                    break;
                case ACTION_MAIL:
                    sendMail(value);
                    break;
                case ACTION_DIAL:
                    dial(value);
                    break;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.empty, menu);
        return super.onCreateOptionsMenu(menu);
    }

    private void shareApp() {
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.share_app_text));
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                "https://play.google.com/store/apps/details?id=com.teldaza.android.materialnews");
        startActivity(shareIntent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Home branch has no return, so after going back the later checks still run and the
        // call falls through to super.
        if (item.getItemId() == android.R.id.home) {
            // This is called when the Home (Up) button is pressed
            // in the Action Bar.
            onBackPressed();
        }
        if (item.getItemId() == R.id.action_share_app) {
            shareApp();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
