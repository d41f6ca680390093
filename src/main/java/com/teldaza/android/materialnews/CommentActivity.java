/*
 * Shows one post's header above a grid of its comments, and lets the user send comments and delete
 * their own. It also pulls in newer comments when a broadcast for the same similar group arrives
 * while the screen is resumed. setupViews reads the post, tab type and close target from the
 * intent, binds the header, wires the send button, shows the progress bar and starts the first
 * load through CommentHelper. The adapter reads its rows from that CommentHelper and asks for
 * older comments when one of the last four rows is drawn. The callbacks show toasts, adjust the
 * comment count of the post cached in DataStore, re-enable input and refresh the grid through
 * onEnd on the UI thread. The receiver is registered in onResume and unregistered in onPause.
 */
package com.teldaza.android.materialnews;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.taltero.wordpress.fetcher.fetch.ContentLoader;
import com.taltero.wordpress.fetcher.model.Post;
import com.taltero.wordpress.fetcher.util.DateFormatter;
import com.taltero.wordpress.fetcher.util.Preferences;
import com.teldaza.android.callback.PageCallback;
import com.teldaza.android.callback.ProgressCallback;
import com.teldaza.android.callback.RefreshCallback;
import com.teldaza.android.data.comments.Comment;
import com.teldaza.android.data.DataStore;
import com.teldaza.android.data.comments.CommentHelper;
import com.teldaza.android.util.DisplayHelper;
import com.teldaza.android.util.DisplayUtils;
import com.teldaza.android.util.PostStore;
import com.teldaza.android.util.ToastUtil;
import com.teldaza.android.webview.ArticleLauncher;

public class CommentActivity extends BaseActivity implements View.OnClickListener, ProgressCallback, PageCallback, RefreshCallback {

    /**
     * Holds the loaded comments: the adapter reads its count and rows from it by position, and
     * every load, send and delete goes through it with this activity passed as both callback
     * arguments.
     */
    private CommentHelper commentHelper;
    private CommentReceiver receiver;
    /**
     * Tracks whether the receiver is registered, so that onResume and onPause pair exactly one
     * register with one unregister.
     */
    private Boolean receiverRegistered = false;

    private Post post;
    private String tabType;
    /**
     * Activity class read from the intent; when present, back starts it before this screen closes.
     */
    private Class closeTarget;

    private GridView grid;
    private EditText commentEdit;
    private Button sendButton;
    private ProgressBar progressBar;
    private TextView noCommentView;

    private CommentAdapter adapter;
    private final DateFormatter dateFormatter = new DateFormatter();
    /**
     * True while an older-comments request started by loadMoreComments is pending; onEnd clears
     * it.
     */
    private boolean loading = false;
    private InputMethodManager inputMethodManager;
    /**
     * This default is replaced by the screen width in setupViews before bindHeader builds the
     * thumbnail URL.
     */
    private int imageWidth = 320;

    /**
     * Detaching and reattaching the same adapter makes the grid drop its current rows and rebind
     * every visible position from commentHelper.
     */
    private void resetAdapter() {
        grid.setAdapter(null);
        grid.setAdapter(adapter);
    }
    @Override
    public void onProgress(final int position) {
        ToastUtil.makeToast(this, this.getString(R.string.comments_delete_error), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onPage(int page) {
        // Reports comments_load_error; the page number is ignored.
        ToastUtil.makeToast(this, R.string.comments_load_error, Toast.LENGTH_LONG).show();
    }

    /**
     * After a successful send: clear the box, count one more comment on the cached post, re-enable
     * the input that the send click disabled, rebuild the rows.
     */
    @Override
    public void onRefresh() {

        ToastUtil.makeToast(this, this.getString(R.string.comments_sent), Toast.LENGTH_SHORT).show();

        if (commentEdit != null) {
            commentEdit.setText("");
        }
        // Only the copy cached in DataStore under this tab type and post id is updated; when none
        // is found, no count changes.
        final Post cachedPost = DataStore.getInstance().findPost(tabType, post.getId());
        if (cachedPost != null) {
            cachedPost.setCommentCount(cachedPost.getCommentCount() + 1);
        }
        // This is needed because the send click disabled both the button and the edit box.
        enableInput();
        resetAdapter();

        // onEnd hides the progress bar, updates the empty-state text and notifies the adapter on
        // the UI thread.
        onEnd();
    }

    @Override
    public void onItemRefresh(int position) {
        // Shows comments_send_error, re-enables the input and reopens the keyboard, so the text
        // that was not sent can be edited again. This relies on setupSendButton having set
        // inputMethodManager.
        ToastUtil.makeToast(this, this.getString(R.string.comments_send_error), Toast.LENGTH_LONG).show();
        enableInput();
        inputMethodManager.showSoftInput(commentEdit, InputMethodManager.SHOW_IMPLICIT);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.comment;
    }

    @Override
    protected void setupViews() {

        getSupportActionBar().setTitle(this.getString(R.string.comments_title));

        // CommentHelper is built from the content loader's base URL and the stored "app_id"
        // preference.
        commentHelper = new CommentHelper(ContentLoader.getInstance(this).getBaseUrl(),
                Preferences.getString(
                        "app_id",
                        CommentActivity.this
                )
        );

        // The post, tab type and close target arrive as serializable extras. The post must be
        // present, because the header, sending, loading and the receiver all dereference it.
        post = (Post) getIntent().getSerializableExtra("detail:_id");
        tabType = (String) getIntent().getSerializableExtra("detail:_tab_type");
        closeTarget = (Class) getIntent().getSerializableExtra("detail:_start_on_close");
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        commentEdit = (EditText) findViewById(R.id.comment_edit);
        sendButton = (Button) findViewById(R.id.comment_send);
        noCommentView = (TextView) findViewById(R.id.no_comment_yet);

        grid = (GridView) findViewById(R.id.grid);

        // Must run before bindHeader, which uses imageWidth for the thumbnail request.
        imageWidth = DisplayHelper.getScreenWidth(this);

        receiver = new CommentReceiver();

        bindHeader();
        setupSendButton();

        // The grid stays invisible behind the progress bar until onEnd calls hideLoading.
        showLoading();
        loadComments();
    }

    public void setupSendButton() {
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty text is ignored. Otherwise the text is sent for the post's similar group,
                // the keyboard is hidden, and input stays disabled until onRefresh or
                // onItemRefresh enables it again.
                if (commentEdit.getText().toString().length() > 0) {
                    commentHelper.sendComment(post.getSimilarGroupId(), commentEdit.getText().toString(), CommentActivity.this, CommentActivity.this);
                    inputMethodManager.hideSoftInputFromWindow(CommentActivity.this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    disableInput();
                }
            }
        });
        // Assigned after the listener is set but before any click can run, so the click handler
        // and onItemRefresh see a non-null manager.
        inputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    public void bindHeader() {
        final LinearLayout articleLink = (LinearLayout) findViewById(R.id.comment_news);
        articleLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ArticleLauncher.ArticleOpener(CommentActivity.this).open(post);
            }
        });

        final ImageView image = (ImageView) findViewById(R.id.imageview_item);
        // The thumbnail is requested only when the post has at least one image; Picasso shows
        // fail_bck if the load fails.
        if (post.getImages().size() > 0) {
            final String url = this.post.buildThumbnailUrl(this.imageWidth,
                    "compact",
                    DisplayUtils.isTablet(this));
            Picasso.with(getApplicationContext())
                    .load(url)
                    .error(R.drawable.fail_bck)
                    .into(image);
        }

        final TextView source = (TextView) findViewById(R.id.textview_source);
        source.setText(post.getSource());

        final TextView title = (TextView) findViewById(R.id.textview_name);
        title.setText(post.getTitle());

        final TextView desc = (TextView) findViewById(R.id.textview_intro);
        desc.setText(post.getIntro());

        // Always add time relative format...
        final TextView text = (TextView) findViewById(R.id.textview_date);
        // The relative time is computed once, at bind, against the current clock.
        text.setText(this.dateFormatter.formatRelative(this.post.getPublishedDate(), System.currentTimeMillis()));
        final View similarContainer = findViewById(R.id.similar_container);
        // With zero similar posts the container is INVISIBLE, so it keeps its space. Otherwise it
        // shows the count and sends clicks to this activity's onClick.
        if (post.getSimilarCount() != 0) {
            final TextView similarText = (TextView) findViewById(R.id.textview_similar);
            similarText.setText(Integer.toString(post.getSimilarCount()));
            similarContainer.setTag(post);
            similarContainer.setOnClickListener(this);
            similarContainer.setVisibility(View.VISIBLE);
        } else {
            similarContainer.setVisibility(View.INVISIBLE);
        }
    }

    public void showLoading() {
        // Does nothing without a progress bar; the grid is hidden only when both views exist.
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
            if (grid != null) {
                grid.setVisibility(View.INVISIBLE);
            }
        }
    }

    public void loadComments() {
        grid.setAdapter(null);
        // A fresh adapter stores nothing itself and reads its count and rows from commentHelper,
        // so replacing it only rebinds the grid.
        adapter = new CommentAdapter();
        grid.setAdapter(adapter);
        // The first batch uses the same older-comments request that paging uses.
        commentHelper.loadOlderComments(post.getSimilarGroupId(), this, this);
    }

    @Override
    public void onEnd() {
        // Posted to the UI thread so this can be called from any thread while views are changed
        // only on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideLoading();

                // The empty state follows commentHelper's count; for example, after the only
                // comment is deleted the count is 0 and no_comment_yet appears.
                if (commentHelper.getCount() == 0) {
                    noCommentView.setVisibility(View.VISIBLE);
                } else {
                    noCommentView.setVisibility(View.GONE);
                }

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    // The flag is reset only when an adapter exists; loadComments creates one
                    // before the first request, so paging can resume after each finished load.
                    loading = false;
                }
            }
        });
    }

    public void enableInput() {
        if (sendButton != null) {
            sendButton.setEnabled(true);
        }
        if (commentEdit != null) {
            commentEdit.setEnabled(true);
        }
    }

    @Override
    public void onDone() {
        ToastUtil.makeToast(this, this.getString(R.string.comments_deleted), Toast.LENGTH_SHORT).show();
        // Mirrors onRefresh: the cached count drops by one, for example from 3 to 2.
        final Post cachedPost = DataStore.getInstance().findPost(tabType, post.getId());
        if (cachedPost != null) {
            cachedPost.setCommentCount(cachedPost.getCommentCount() - 1);
        }
        onEnd();
    }

    @Override
    public void onBackPressed() {
        // Without a close target, back behaves as the default.
        if (closeTarget != null) {
            startActivity(new Intent(this, closeTarget));
        }
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Reached from the similar container wired in bindHeader; the whole post is passed under
        // the same "detail:_id" key this screen reads.
        final Intent intent = new Intent(this, SimilarActivity.class);
        intent.putExtra("detail:_id", post);
        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.comment_options, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The three checks are independent, and the method returns super's result in every case,
        // including after home has triggered onBackPressed.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }

        if (item.getItemId() == R.id.option_share) {
            final Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, post.getTitle());
            sharingIntent.putExtra(Intent.EXTRA_TEXT, post.getUrl());
            startActivity(Intent.createChooser(sharingIntent, getString(R.string.share_dialog_title)));
        }

        if (item.getItemId() == R.id.option_bookmark) {

            // addBookmark's boolean result picks the toast. Called on the UI thread, runOnUiThread
            // runs the action at once.
            if (new PostStore(this).addBookmark(post)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtil.makeToast(CommentActivity.this, R.string.bookmark_saved, Toast.LENGTH_SHORT).show();
                    }
                });
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(CommentActivity.this, CommentActivity.this.getString(R.string.bookmark_save_failed), Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregistering only when registered avoids the IllegalArgumentException that
        // unregisterReceiver throws for a receiver that isn't registered.
        if (receiverRegistered) {
            unregisterReceiver(receiver);
            receiverRegistered = false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!receiverRegistered) {
            // The receiver only hears broadcasts with this action while the activity is resumed.
            registerReceiver(receiver, new IntentFilter("com.teldaza.android.comment.new"));
            receiverRegistered = true;
        }
    }

    private class CommentReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra reads as 0.
            Long similarGroupId = intent.getLongExtra("similar_group_id", 0);
            Log.d("IVTAG", "Received BROADCAST: similarGroupId: " + similarGroupId + " post.sgid: " + post.getSimilarGroupId() + " == " + (similarGroupId.longValue() == post.getSimilarGroupId().longValue()) + " ch: " + commentHelper);
            // longValue compares the boxed ids by value rather than identity. On a match, newer
            // comments are requested, the group's notification is cancelled and a toast is shown.
            if (similarGroupId.longValue() == post.getSimilarGroupId().longValue() && commentHelper != null) {
                commentHelper.loadNewerComments(post.getSimilarGroupId(), CommentActivity.this, CommentActivity.this);
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                // The notification id is the group id truncated to int; for example, 4294967301
                // gives 5.
                notificationManager.cancel(similarGroupId.intValue());
                CommentActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtil.makeToast(CommentActivity.this, R.string.comments_new_comments, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    public void disableInput() {
        if (sendButton != null) {
            sendButton.setEnabled(false);
        }
        if (commentEdit != null) {
            commentEdit.setEnabled(false);
        }
    }

    public void hideLoading() {
        if (grid != null) {
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
            grid.setVisibility(View.VISIBLE);
        }
    }

    public void loadMoreComments() {
        // While one older-comments request is pending, further calls are dropped until onEnd
        // clears the flag.
        if (!loading) {
            loading = true;
            commentHelper.loadOlderComments(post.getSimilarGroupId(), this, this);
        }
    }

    private class CommentAdapter extends BaseAdapter implements View.OnClickListener {
        private final DateFormatter timeFormatter = new DateFormatter();

        public Comment getComment(final int position) {
            return commentHelper.getComment(position);
        }

        @Override
        public int getCount() {
            return commentHelper.getCount();
        }

        @Override
        public Object getItem(int position) {
            return getComment(position);
        }

        @Override
        public long getItemId(int position) {
            final Comment comment = commentHelper.getComment(position);
            // A null comment at the position yields id 0.
            return comment != null ? comment.getId() : 0L;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Prefetch threshold: with 20 comments, drawing any of positions 16 to 19 requests the
            // next older batch.
            if (position >= getCount() - 4 && !loading) {
                loadMoreComments();
            }

            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.comment_item, parent, false);
            }

            final Comment comment = commentHelper.getComment(position);

            final TextView usernameView = (TextView) convertView.findViewById(R.id.comment_username);
            // Only the user's own comments get the long-press dialog; picking any entry of
            // comments_options deletes the comment bound to that row.
            if (comment.isOwner()) {
                usernameView.setText(CommentActivity.this.getString(R.string.comments_username_user));
                convertView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        Log.d("IVTAG", "LONG CLICK!!!");
                        final AlertDialog.Builder builder = new AlertDialog.Builder(CommentActivity.this, R.style.CommentDialogTheme);
                        builder.setItems(R.array.comments_options, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, int which) {
                                commentHelper.deleteComment(comment, CommentActivity.this, CommentActivity.this);
                            }
                        });
                        final AlertDialog dialog = builder.create();
                        dialog.show();
                        return true;
                    }
                });
            } else {
                usernameView.setText(CommentActivity.this.getString(R.string.comments_username_anonymous));
                // Recycled views may still carry the delete listener of another comment
                convertView.setOnLongClickListener(null);
            }

            final TextView commentView = (TextView) convertView.findViewById(R.id.comment_text);
            commentView.setText(comment.getText());

            final TextView dateView = (TextView) convertView.findViewById(R.id.comment_time);
            // The time comes from the adapter's own formatter and is computed when the row is
            // bound.
            dateView.setText(" - " + this.timeFormatter.formatRelative(comment.getCreated_at(), System.currentTimeMillis()));

            return convertView;
        }

        @Override
        public void onClick(View v) {
        }
    }
}
