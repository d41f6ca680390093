/*
 * Keeps bookmarked and recently read posts as JSON arrays in two private app files, "bookmarks"
 * and "history". Changes reread the file, edit the array in memory and write the whole array back,
 * matching posts by numeric id; readers parse each entry into a Post, newest first. Public methods
 * are synchronized on the instance, so calls on one PostStore run one at a time. fetchPost
 * downloads a post by id and bookmarks it, and loadPostMap builds the id index that containsPostId
 * reads.
 */
package com.teldaza.android.util;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.c.a.a_2;
import com.taltero.wordpress.fetcher.model.Post;
import com.taltero.wordpress.fetcher.fetch.ContentLoader;
import com.taltero.wordpress.fetcher.util.Preferences;
import com.teldaza.android.callback.ResultCallback;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostStore {

	JSONArray bookmarks;
	JSONArray history;
	Context context;
	
	/**
	 * Built only by loadPostMap from the history file; it stays null until then, so containsPostId
	 * needs loadPostMap first, and it does not follow later history changes.
	 */
	private HashMap<String, Post> postsById;

	public PostStore(Context c) {
		context = c;
		bookmarks = new JSONArray();
		history = new JSONArray();
	}

	/**
	 * A positive argument reads "history", zero or negative reads "bookmarks". A missing file
	 * gives an empty array, while a read or parse error gives null, which callers check. Lines are
	 * joined without separators, which JSON whitespace rules allow.
	 */
	private JSONArray readJsonFile(int historyOrBookmark) {
		FileInputStream fis = null;
		try {
			String fname = historyOrBookmark > 0 ? "history" : "bookmarks";
			fis = context.openFileInput(fname);
		} catch (FileNotFoundException e) {
			return new JSONArray();
		}
		JSONArray bookmarks = null;
		try {
			StringBuilder builder = new StringBuilder();
			BufferedReader in = new BufferedReader(new InputStreamReader(fis));
			String line;
			while ((line = in.readLine()) != null)
				builder.append(line);
			in.close();
			bookmarks = new JSONArray(builder.toString());
		} catch (JSONException e) {
			Log.w("IVTAG", "Error parsing bookmarks/history file!", e);
		} catch (IOException e) {
			Log.w("IVTAG", "Error reading bookmarks/history file!", e);
		}
		Log.d("IVTAG", "Read bookmarks/history: " + bookmarks);
		return bookmarks;
	}

	/**
	 * Parses each stored entry into a Post and compares numeric ids; an exception ends the scan
	 * and answers false.
	 */
	private boolean isBookmarked(Post post) {
		boolean found = false;
		try {
			for (int i = 0; i < bookmarks.length(); i++) {
				Post bp = new Post(bookmarks.getJSONObject(i));
				if (bp.getNumericId() == post.getNumericId()) {
					found = true;
					break;
				}
			}
		} catch (Exception e) {
			Log.d("IVTAG", "Error comparing posts", e);
		}
		return found;
	}

	private boolean isInHistory(Post post) {
		boolean found = false;
		try {
			for (int i = 0; i < history.length(); i++) {
				Post bp = new Post(history.getJSONObject(i));
				if (bp.getNumericId() == post.getNumericId()) {
					found = true;
					break;
				}
			}
		} catch (Exception e) {
			Log.d("IVTAG", "Error comparing posts", e);
		}
		return found;
	}

	/**
	 * Replaces the whole file with the current array and returns false only on an IOException.
	 */
	private boolean saveBookmarks() {
		boolean res = false;
		try {
			FileOutputStream fos = context.openFileOutput("bookmarks",
					Context.MODE_PRIVATE);
			fos.write(bookmarks.toString().getBytes());
			fos.close();
			res = true;
		} catch (IOException e) {
			Log.w("IVTAG", "Error writing bookmarks file!", e);
		}
		return res;
	}

	private boolean saveHistory() {
		boolean res = false;
		try {
			FileOutputStream fos = context.openFileOutput("history",
					Context.MODE_PRIVATE);
			fos.write(history.toString().getBytes());
			fos.close();
			res = true;
		} catch (IOException e) {
			Log.w("IVTAG", "Error writing bookmarks file!", e);
		}
		return res;
	}
	
	public synchronized void loadPostMap() {
		Log.d("IVTAG", "Loading HISTORY MAP!");
		postsById = new HashMap<String, Post>();
		for (Post post : getHistory())
			postsById.put(post.getId(), post);
	}
	
	/**
	 * callback.onResult runs once per request: true when the status is "ok", a Post is built and
	 * addBookmark does not throw, and false otherwise, including for a status other than "ok".
	 */
	public synchronized void fetchPost(final String id, final ResultCallback callback, Context context) {
		// Every call uses the process's one request queue.
		RequestQueue queue = a_2.a(context);
		String format = "%s/load?app_id=%s&json=get_full_news&id=%s";
		String url = String.format(format, ContentLoader.getInstance(context).getBaseUrl(), Preferences.getString("app_id", context), id);
		Log.d("IVTAG" , "Requested: " + url);
		StringRequest sr = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				boolean result = false;
				Log.d("IVTAG", "Response: " + response);
				try {
					JSONObject jresponse = new JSONObject(response);
					if ("ok".equals(jresponse.getString("status"))) {
						Post post = null;
						try {
							post = new Post(jresponse.getJSONObject("news"));
							result = addBookmark(post);
						} catch (Exception e) {
							Log.d("IVTAG", "Could not create Post from JSONObject!");
						}
					}
				} catch (JSONException e) {
					Log.d("IVTAG", "JSON exception when sending gcm key", e);
				}
				callback.onResult(result);
			}

		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				callback.onResult(false);
				Log.d("IVTAG", "Send gcm key error: " + error);

			}

		});
		queue.add(sr);
	}
	
	/**
	 * Rereads the file before checking, so bookmarks written through another PostStore are seen.
	 * The result is true on every path, whether the post was added, already present or not saved.
	 */
	public synchronized boolean addBookmark(Post post) {
		boolean res = true;
		bookmarks = readJsonFile(0);
		if (bookmarks != null && !isBookmarked(post)) {
			bookmarks.put(post.toJson());
			if (saveBookmarks()) {
				Log.d("IVTAG", "Added bookmark: " + post);
			}
		}
		return res;
	}
	

	public synchronized boolean containsPostId(String postId) {
		return postsById.containsKey(postId);
	}

	public synchronized List<Post> getBookmarks() {
		bookmarks = readBookmarks();
		List<Post> posts = new LinkedList<Post>();
		if (bookmarks != null) {
			// Walks backwards so the newest entries come first. Entries that fail to parse are
			// skipped, and a null array gives an empty list.
			for (int i = bookmarks.length() - 1; i >= 0; i--) {
				try {
					Post post = new Post(bookmarks.getJSONObject(i));
					posts.add(post);
				} catch (Exception e) {
					Log.w("IVTAG", "Error parsing Bookmark", e);
				}
			}
		}
		return posts;
	}

	public synchronized boolean addToHistory(Post post) {
		boolean res = true;
		history = readJsonFile(1);
		if (history != null && !isInHistory(post)) {
			// Drops the oldest entry once the array holds more than 100: at 101 entries one is
			// removed before the new one is added, so the file stays at 101.
			if (history.length() > 100)
				history.remove(0);
			history.put(post.toJson());
			if (saveHistory()) {
				Log.d("IVTAG", "Added history: " + post);
			}
		}
		return res;
	}

	/**
	 * Like getBookmarks, rereads the file and lists entries newest first, skipping any that fail
	 * to parse.
	 */
	public synchronized List<Post> getHistory() {
		history = readHistory();
		List<Post> posts = new LinkedList<Post>();
		if (history != null) {
			for (int i = history.length() - 1; i >= 0; i--) {
				try {
					Post post = new Post(history.getJSONObject(i));
					posts.add(post);
				} catch (Exception e) {
					Log.w("IVTAG", "Error parsing Bookmark", e);
				}
			}
		}
		return posts;
	}

	/**
	 * Writes back every entry whose numeric id differs from the post's; a post that is not
	 * bookmarked still rewrites the file and returns true. A parse error aborts before saving and
	 * returns false.
	 */
	public synchronized boolean removeBookmark(Post post) {
		boolean res = false;
		bookmarks = readJsonFile(0);
		Log.d("IVTAG", "Bookmarks: " + bookmarks);
		JSONArray nb = new JSONArray();
		if (bookmarks != null) {
			try {
				for (int i = 0; i < bookmarks.length(); i++) {
					Post bpost = new Post(bookmarks.getJSONObject(i));
					Log.d("IVTAG", "bpost: " + bpost.getId() + " post: " + post.getId());
					if (bpost.getNumericId() != post.getNumericId()){
						nb.put(bookmarks.get(i)); 
					}
				}
				bookmarks = nb;
				Log.d("IVTAG", "b: " + bookmarks.length() + " nb: " + nb.length());
				if (saveBookmarks()) {
					Log.d("IVTAG", "Removed bookmark: " + post);
					Log.d("IVTAG", "Bookmarks: " + bookmarks.length());
					res = true;
				}
			} catch (Exception e) {
				Log.d("IVTAG", "Error comparing posts", e);
			}
		}
		return res;
	}

	

	public synchronized JSONArray readBookmarks() {
		return readJsonFile(0);
	}

	public synchronized JSONArray readHistory() {
		return readJsonFile(1);
	}

	/**
	 * Writes an empty array to the file, so later reads get no bookmarks rather than null.
	 */
	public synchronized boolean clearBookmarks() {
		bookmarks = new JSONArray();
		return saveBookmarks();
	}

	public synchronized boolean clearHistory() {
		history = new JSONArray();
		return saveHistory();
	}
}
