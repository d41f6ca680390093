/*
 * Lists the sites a user can follow and toggles a subscription when a row is tapped. setupViews
 * prepares the views and the wait toast, then starts an asynchronous load whose results arrive in
 * setSites. setSites copies the sites and only then builds the adapter and hides the progress bar.
 * Taps go through FavoriteSetter, whose callback updates the Site and sets resultChanged;
 * onBackPressed turns that flag into RESULT_OK for the caller.
 */
package com.teldaza.android.materialnews;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.taltero.wordpress.fetcher.fetch.ContentLoader;
import com.taltero.wordpress.fetcher.fetch.FavoriteSetter;
import com.taltero.wordpress.fetcher.model.Site;
import com.teldaza.android.adapter.FollowListAdapter;
import com.teldaza.android.callback.FollowLoadListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FollowActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    ArrayAdapter<Site> adapter;
    List<Site> items;
    /**
     * Maps each Site to its own copy of its category list; rebuilt from scratch on every setSites
     * call.
     */
    HashMap<Site, List<Site.SiteCategory>> tagsByItem;
    ListView listView;
    ProgressBar progressBar;

    private Toast waitToast;

    /**
     * Set once any follow or unfollow succeeds and read only in onBackPressed, so the caller
     * learns whether subscriptions changed.
     */
    private boolean resultChanged = false;

    private void shareApp() {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_app_text));
        sharingIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.teldaza.android.materialnews");
        startActivity(sharingIntent);
    }

    private void loadFollowing(){
        // Results come back through FollowLoadListener, which hands them to
        // setSites.
        ContentLoader.getInstance(this).loadSources(new FollowLoadListener(this));
    }

    /**
     * Called only after data has arrived, so items is filled before the adapter is created and the
     * spinner is removed.
     */
    private void setupList(){
        adapter = new FollowListAdapter(this, R.layout.e_list, items);
        progressBar.setVisibility(View.GONE);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    public void setSites(List<Site> result) {
        items = new ArrayList<>();
        tagsByItem = new HashMap<>();

        for (int i = 0; i < result.size(); i++) {
            Site site = result.get(i);

            items.add(site);
            List<Site.SiteCategory> tags = new ArrayList<>();

            for (Site.SiteCategory category : site.getCategories()) {
                tags.add(category);
            }

            // items.get(i) is the same object as site, because each site is appended at index i of
            // a fresh list.
            tagsByItem.put(items.get(i), tags);
        }

        setupList();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.follow;
    }

    @Override
    protected void setupViews() {
        getSupportActionBar().setTitle( getString(R.string.follow_title) );

        waitToast = Toast.makeText(this, getString(R.string.please_wait), Toast.LENGTH_LONG) ;
        // Long toast shown while a follow request is pending; the FavoriteSetter callback cancels
        // it.
        waitToast.getView().setBackgroundColor(getResources().getColor(R.color.default_background));

        listView = (ListView) findViewById(R.id.eListView);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        loadFollowing();
    }

    @Override
    public void onBackPressed(){
        // Without a change the result is left untouched, so the caller only sees RESULT_OK after a
        // successful toggle.
        if(resultChanged){
            setResult(RESULT_OK);
        }

        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.empty, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }

        if (item.getItemId() == R.id.action_share_app) {
            shareApp();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        final Site site = adapter.getItem(position);
        final CheckBox checkBox = (CheckBox) view.findViewById(R.id.eListItemCheckbox);

        // Rows without the checkbox are ignored, so no request is sent for them.
        if (checkBox != null) {

            waitToast.show();

            FavoriteSetter.getInstance(this).setFavorite(site, new FavoriteSetter.Callback() {
                @Override
                public void onResult(Integer follow) {
                    waitToast.cancel();

                    // The callback value picks the outcome: 1 marks the site subscribed, 0 marks
                    // it unsubscribed, and any other value only shows an error toast. In every
                    // case the list is refreshed so the rows redraw from the Site state.
                    if (follow == 1) {
                        site.setSubscribed(true);
                        resultChanged = true;
                    } else if (follow == 0) {
                        site.setSubscribed(false);
                        resultChanged = true;
                    } else {
                        Toast.makeText(FollowActivity.this, R.string.follow_error, Toast.LENGTH_LONG).show();
                    }

                    adapter.notifyDataSetChanged();
                }
            });
        }
    }
}
