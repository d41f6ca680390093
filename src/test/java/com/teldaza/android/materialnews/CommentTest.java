/*
 * Exercises the comment screen for a post against the test server, first seeding comments through
 * the server's save endpoint with news id 500. A comment broadcast whose group id matches makes
 * the screen ask for newer comments with a first= parameter. Older pages load when the list is
 * scrolled near its end. The helpers open the screen with the post and a tab type extra, and read
 * a row's comment text straight from the adapter, so rows that are not laid out can be checked
 * too.
 */
package com.teldaza.android.materialnews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.taltero.wordpress.fetcher.model.Post;
import com.teldaza.android.ServerTestBase;
import com.teldaza.android.data.DataStore;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class CommentTest extends ServerTestBase {

    /**
     * Tab type "1" names the same DataStore list the send test fills, so a changed comment count
     * can be read on the stored post.
     */
    private CommentActivity open(Post post) {
        Intent intent = new Intent().putExtra("detail:_id", post).putExtra("detail:_tab_type", "1");
        return Robolectric.buildActivity(CommentActivity.class, intent).setup().get();
    }

    private static String text(GridView grid, int position) {
        // Builds a fresh row view from the adapter instead of reading a laid-out child, so any
        // position up to the adapter's count works.
        return ((TextView) grid.getAdapter().getView(position, null, grid).findViewById(R.id.comment_text)).getText().toString();
    }

    @Test
    public void commentsShowAndOlderPagesLoadNearTheEnd() throws Exception {
        // Twelve extra comments, c4 to c15, push the total beyond one page of 10. Newest first,
        // c15 is row 0, and loading the rest brings the count to 15.
        for (int i = 4; i <= 15; i++) {
            get("/save?json=add_comment&news_id=500&text=c" + i + "&app_id=seed-app");
        }
        CommentActivity activity = open(fetchPost("104"));
        GridView grid = (GridView) activity.findViewById(R.id.grid);
        waitUntil(() -> grid.getAdapter().getCount() == 10);
        assertEquals("c15", text(grid, 0));
        // a push that brings nothing newer leaves the older pages to load
        activity.sendBroadcast(new Intent("com.teldaza.android.comment.new").putExtra("similar_group_id", 500L));
        // The broadcast makes the screen request newer comments. The extra half second lets that
        // answer, which holds nothing newer, arrive before the scroll.
        waitUntil(() -> requested("first="));
        long answered = System.currentTimeMillis() + 500;
        waitUntil(() -> System.currentTimeMillis() > answered);
        // Selecting row 9, the last of the first page, triggers the next page. The remaining five
        // arrive, and the oldest comment lands at row 14.
        grid.setSelection(9);
        waitUntil(() -> grid.getAdapter().getCount() == 15);
        assertEquals("Finally a faster train.", text(grid, 14));
    }

    @Test
    public void sendingPutsTheCommentOnTopOnceAndSendingAndDeletingCountOnTheTabByOne() throws Exception {
        for (int i = 4; i <= 15; i++) {
            get("/save?json=add_comment&news_id=500&text=c" + i + "&app_id=seed-app");
        }
        // App id "me" makes the comment sent below the user's own, so it can be deleted later. The
        // post is added to list "1" so the count change shows on the stored post.
        saveAppId("me");
        DataStore.getInstance().getPosts("1").add(fetchPost("104"));
        CommentActivity activity = open(fetchPost("104"));
        GridView grid = (GridView) activity.findViewById(R.id.grid);
        waitUntil(() -> grid.getAdapter().getCount() == 10);
        // Recorded so that, after the send and delete, the test can show those requests added no
        // threads.
        long threads = volleyThreads();
        EditText edit = (EditText) activity.findViewById(R.id.comment_edit);
        shadowOf(activity).setCurrentFocus(edit);
        activity.findViewById(R.id.comment_send).performClick();
        // With the box empty, the send button makes no request with empty text.
        assertFalse(requested("add_comment&news_id=500&text=&"));

        edit.setText("My view");
        activity.findViewById(R.id.comment_send).performClick();
        // A successful send puts the comment at row 0, clears the box and raises the stored count
        // from 15 to 16.
        waitUntil(() -> grid.getAdapter().getCount() == 11);
        assertEquals("My view", text(grid, 0));
        assertEquals("", edit.getText().toString());
        assertEquals(16, DataStore.getInstance().findPost("1", "104").getCommentCount());

        // another reader comments: each comment shows once, newest first
        get("/save?json=add_comment&news_id=500&text=Other&app_id=seed-app");
        // The newer-comments load must not repeat "My view", which is already shown. The count
        // therefore reaches exactly 12, not 13, with the other reader's comment above it.
        activity.sendBroadcast(new Intent("com.teldaza.android.comment.new").putExtra("similar_group_id", 500L));
        waitUntil(() -> grid.getAdapter().getCount() > 11);
        assertEquals(12, grid.getAdapter().getCount());
        assertEquals("Other", text(grid, 0));
        assertEquals("My view", text(grid, 1));
        assertEquals("c15", text(grid, 2));

        // Scrolling to the top lays out row 1, "My view", the only comment by "me" here. Once its
        // long-click listener is attached, the first dialog item deletes it.
        grid.setSelection(0);
        waitUntil(() -> grid.getChildAt(1).hasOnLongClickListeners());
        assertTrue(grid.getChildAt(1).performLongClick());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        // Deleting drops the row and takes the stored count back to 15.
        waitUntil(() -> grid.getAdapter().getCount() == 11);
        assertEquals(15, DataStore.getInstance().findPost("1", "104").getCommentCount());
        assertEquals(threads, volleyThreads());

        // a failed send keeps the text and brings the input and keyboard back; the disabled box
        // holds no focus meanwhile
        server.stop();
        edit.setText("Again");
        activity.findViewById(R.id.comment_send).performClick();
        shadowOf(activity).setCurrentFocus(null);
        waitUntil(edit::isEnabled);
        assertEquals("Again", edit.getText().toString());
        assertTrue(shadowOf((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible());
    }

    @Test
    public void longPressOnOwnCommentDeletesItAndOnAnothersOffersNothing() throws Exception {
        saveAppId("me");
        get("/save?json=add_comment&news_id=500&text=mine&app_id=me");
        // The comment by "me" is the newest, so it sits at row 0. Row 1 belongs to another reader,
        // so its long click is not handled and no dialog opens.
        CommentActivity activity = open(fetchPost("107"));
        GridView grid = (GridView) activity.findViewById(R.id.grid);
        waitUntil(() -> grid.getChildCount() == 2);
        assertFalse(grid.getChildAt(1).performLongClick());
        assertNull(ShadowDialog.getLatestDialog());

        assertTrue(grid.getChildAt(0).performLongClick());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Delete", dialog.getListView().getAdapter().getItem(0));
        dialog.getListView().performItemClick(null, 0, 0);
        // Delete sends remove_comment with the comment's id 4, and the next comment moves to the
        // top.
        waitUntil(() -> grid.getAdapter().getCount() == 3);
        assertTrue(requested("json=remove_comment&id=4"));
        assertEquals("Ticket prices matter more.", text(grid, 0));
    }

    @Test
    public void aCommentBroadcastForThisGroupLoadsTheNewerComments() throws Exception {
        CommentActivity activity = open(fetchPost("110"));
        GridView grid = (GridView) activity.findViewById(R.id.grid);
        waitUntil(() -> grid.getAdapter().getCount() == 3);
        get("/save?json=add_comment&news_id=500&text=fresh&app_id=seed-app");
        // The broadcast for group 501 is ignored. Only the one for 500 loads, so exactly one
        // first= request appears and "fresh" lands on top.
        activity.sendBroadcast(new Intent("com.teldaza.android.comment.new").putExtra("similar_group_id", 501L));
        activity.sendBroadcast(new Intent("com.teldaza.android.comment.new").putExtra("similar_group_id", 500L));
        waitUntil(() -> grid.getAdapter().getCount() == 4);
        assertEquals("fresh", text(grid, 0));
        assertEquals(1, server.requests().stream().filter(r -> r.contains("first=")).count());
    }
}
