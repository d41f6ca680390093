/*
 * Keeps one in-memory list of comments and the two id cursors that bound it, and changes them from
 * Volley GET replies. Older pages are appended below lastId and newer ones are inserted above
 * firstId through mergeComments. sendComment puts the server's returned comments on top, and
 * deleteComment removes one entry once the server answers with status OK. Each outcome goes to the
 * caller's callback, with -1 when the request fails and -2 when the reply cannot be parsed.
 * firstId is only set by a non-empty reply, so loading older comments or sending must come before
 * loadNewerComments does anything.
 */
package com.teldaza.android.data.comments;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.c.a.a_2;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.teldaza.android.callback.PageCallback;
import com.teldaza.android.callback.ProgressCallback;
import com.teldaza.android.callback.RefreshCallback;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class CommentHelper {

    private final String baseUrl;
    private final String appId;

    /**
     * Shared by every reply handler; its date format is set once in the constructor, before any
     * request can use it.
     */
    private final ObjectMapper mapper = new ObjectMapper();

    /**
     * Ordered top to bottom as shown; getComment and getCount index into it directly.
     */
    private List<Comment> comments;

    /**
     * Id of the comment on top of the list; null until the first non-empty batch or send reply.
     */
    private Long firstId;
    /**
     * Id of the comment at the bottom; MAX_VALUE before any older page, and null once an older
     * page came back empty.
     */
    private Long lastId;

    public CommentHelper(final String baseUrl, final String appId) {
        this.baseUrl = baseUrl;
        this.appId = appId;
        this.comments = new ArrayList<>();
        mapper.setDateFormat(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));
        lastId = Long.MAX_VALUE;
    }

    /**
     * Fills urlPart's four %s slots with baseUrl, newsId, startId and appId in that order. A null
     * startId sends nothing and calls no callback, so the caller hears nothing back.
     */
    private void fetchComments(String urlPart, final long newsId, final Long startId, final boolean olderPage, final Context context, final PageCallback callback) {
        if (startId != null) {
            final String url = String.format(urlPart, baseUrl, newsId, startId, appId);
            // Every call uses the process's one Volley queue.
            RequestQueue queue = a_2.a(context);
            Log.d("IVTAG", "Fetching comments from url: " + url);
            StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Log.d("IVTAG", "Received comments response: " + response);
                    try {
                        List<Comment> fetchedComments = mapper.readValue(response, mapper.getTypeFactory().constructCollectionType(List.class, Comment.class));
                        // The merge runs before onEnd, so the callback already sees the new count.
                        mergeComments(fetchedComments, olderPage);
                        Log.d("IVTAG", "Parsed comments: " + fetchedComments);
                        callback.onEnd();
                    } catch (IOException e) {
                        Log.e("Volley", "Error parsing comments", e);
                        // The reply was not a JSON array of comments; the list and both cursors
                        // stay unchanged.
                        callback.onPage(-2);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e("Volley", "Error" + error.getMessage());
                    callback.onPage(-1);
                }
            });
            queue.add(request);
        }

    }

    // A batch newer than the first known comment goes on top; otherwise it is an older page appended at the end.
    private void mergeComments(List<Comment> fetchedComments, boolean olderPage) {
        // An empty older page sets lastId to null and ends older-page loading; an empty batch of
        // newer comments changes nothing.
        if (fetchedComments.size() > 0) {
            // Only the batch's first element is compared, so a batch is taken to run from its
            // highest id down, and its last element becomes the new bottom.
            Comment firstComment = fetchedComments.get(0);
            // On an empty list firstId becomes the batch's own first id, so the test below is
            // false and the batch is appended. For example, ids 50..41 give firstId 50 and lastId
            // 41; a later batch 55..51 has 50 < 55, goes on top with firstId 55, and lastId stays
            // 41.
            if (comments.size() == 0) {
                firstId = firstComment.getId();
            }
            if (firstId < firstComment.getId()) {
                comments.addAll(0, fetchedComments);
                firstId = firstComment.getId();
            } else {
                comments.addAll(fetchedComments);
                Comment lastComment = fetchedComments.get(fetchedComments.size() - 1);
                lastId = lastComment.getId();
            }
        } else if (olderPage) {
            lastId = null;
        }
        Log.d("IVTAG", "All comments: " + comments);
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside 0 to getCount() - 1.
     */
    public Comment getComment(int position) {
        return comments.get(position);
    }

    public int getCount() {
        return comments.size();
    }

    public void loadNewerComments(long newsId, Context context, PageCallback callback) {
        // Without firstId there is no top to count from, so nothing is sent and the callback is
        // not called.
        if (firstId != null) {
            fetchComments("%s/load?json=get_comments&news_id=%s&first=%s&app_id=%s", newsId, firstId, false, context, callback);
        }
    }

    public void loadOlderComments(long newsId, Context context, PageCallback callback) {
        // Once an empty older page has set lastId to null, fetchComments drops this call silently.
        fetchComments("%s/load?json=get_comments&news_id=%s&last=%s&app_id=%s", newsId, lastId, true, context, callback);
    }

    public void sendComment(long newsId, String comment, Context context, final RefreshCallback callback) {
        String url;
        try {
            // The text is URL-encoded as UTF-8 so it survives as one query parameter, e.g. "a b&c"
            // becomes a+b%26c; the returned list never touches lastId.
            url = String.format("%s/save?json=add_comment&news_id=%s&text=%s&app_id=%s", baseUrl, newsId, URLEncoder.encode(comment, "UTF-8"), appId);
            RequestQueue queue = a_2.a(context);
            Log.d("IVTAG", "Sending comment url: " + url);
            StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Log.d("IVTAG", "Received send comment response: " + response);
                    try {
                        List<Comment> fetchedComments = mapper.readValue(response, mapper.getTypeFactory().constructCollectionType(List.class, Comment.class));
                        // The returned comments go on top and firstId follows the one on top,
                        // so the next load of newer comments does not bring them again.
                        comments.addAll(0, fetchedComments);
                        if (fetchedComments.size() > 0) {
                            firstId = fetchedComments.get(0).getId();
                        }
                        Log.d("IVTAG", "Parsed comment on send: " + fetchedComments);
                        callback.onRefresh();
                    } catch (IOException e) {
                        Log.e("Volley", "Error parsing comments", e);
                        callback.onItemRefresh(-2);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e("Volley", "Error" + error.getMessage());
                    callback.onItemRefresh(-1);
                }
            });
            queue.add(request);
        } catch (UnsupportedEncodingException e) {
            // -9000 is reported when the UTF-8 encoding step throws; no request is sent then.
            callback.onItemRefresh(-9000);
        }
    }

    public void deleteComment(final Comment comment, Context context, final ProgressCallback progressCallback) {
        String url = String.format("%s/delete?json=remove_comment&id=%s&app_id=%s", baseUrl, comment.getId(), appId);
        RequestQueue queue = a_2.a(context);
        Log.d("IVTAG", "Deleting comment url: " + url);
        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("IVTAG", "Received delete comment response: " + response);
                try {
                    JsonNode status = mapper.readTree(response).get("status");
                    // A reply whose status is anything but OK leaves the list as it is and reports
                    // -100.
                    if ("OK".equals(status.asText())) {
                        // Removes the very instance passed in; firstId and lastId stay as they
                        // were, even if it was the top or bottom comment.
                        comments.remove(comment);
                        progressCallback.onDone();
                    } else {
                        progressCallback.onProgress(-100);
                    }
                } catch (IOException e) {
                    Log.e("Volley", "Error parsing comments", e);
                    progressCallback.onProgress(-2);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("Volley", "Error" + error.getMessage());
                progressCallback.onProgress(-1);
            }
        });
        queue.add(request);
    }
}
