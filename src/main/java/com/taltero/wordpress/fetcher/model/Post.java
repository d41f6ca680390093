/*
 * Builds a post from one JSON object of the posts response. It decodes HTML in the title and
 * intro, turns the first iframe in the content into a link, strips one inline ad snippet, and
 * parses the dates, categories and image sets. It keeps the raw JSON so toJson can rebuild it.
 * processedContent is the display form, while rawContent stays unchanged for getFullText. Images
 * come from "thumbnail_images" and then "attachments", and sets with no usable size are dropped.
 */
package com.taltero.wordpress.fetcher.model;

import android.net.Uri;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;

import com.taltero.wordpress.fetcher.util.DateFormatter;

import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Post implements Serializable {

    private List<Category> categories;
    private List<PostImages> images;

    private Date publishedDate;
    private Date createdDate;
    private String title;
    private String intro;
    private String rawContent;
    private String processedContent;
    private String id;
    private String thumbnail;
    private boolean bookmarked;
    private String url;
    private String originalUrl;
    private String realUrl;
    private int similarCount;
    /**
     * 0 means no group; getSimilarGroupId then falls back to the numeric id.
     */
    private Long similarGroupId = 0L;
    private String status;
    private int commentCount = 0;
    private String source;
    /**
     * -1 when the JSON has no "source_id".
     */
    private long sourceId = -1;
    private String rawJson;
    /**
     * -1 unless set by a fetch made without a category.
     */
    private int totalCount = -1;
    /**
     * replaceIframes handles only the first iframe and runs once, so this ends as 0 or 1.
     */
    private int iframeCount = 0;

    /**
     * Only title and url are set; content, images, dates and rawJson stay null.
     */
    public Post(String title, String url) {
        this.title = title;
        this.url = url;
    }

    /**
     * The categories parsed from the JSON are replaced by a list holding only the given category.
     */
    public Post(JSONObject jsonPost, Category category) throws ParseException, JSONException {
        this(jsonPost);
        this.categories = new ArrayList<Category>(0);
        this.categories.add(category);
    }


    // iframes are replaced with <a> tags

    public Post(JSONObject jsonPost) throws ParseException, JSONException {
        // Keys read with get* are required and throw JSONException when absent, while optional
        // keys are guarded by has(); a date in the wrong format throws ParseException.
        DateFormatter dateFormatter = new DateFormatter();

        this.rawJson = jsonPost.toString();
        this.id = jsonPost.getString("id");
        this.title = Html.fromHtml(jsonPost.getString("title_plain")).toString();

        this.intro = Html.fromHtml(jsonPost.getString("intro")).toString();
        this.rawContent = jsonPost.getString("content");
        String processedContent = replaceIframes(rawContent);
        this.thumbnail = jsonPost.getString("thumb");
        this.processedContent = processedContent;
        this.bookmarked = jsonPost.getBoolean("bookmarked");
        this.similarCount = jsonPost.getInt("similar");

        if (jsonPost.has("similar_group_id")) {
            this.similarGroupId = jsonPost.getLong("similar_group_id");
        }

        if (jsonPost.has("comments")) {
            this.commentCount = jsonPost.getInt("comments");
        }

        if (jsonPost.has("source_id")) {
            this.sourceId = jsonPost.getLong("source_id");
        }

        // removeAds works on processedContent, so it must run after processedContent is assigned
        // above.
        removeAds();

        this.status = jsonPost.getString("status");
        this.url = jsonPost.getString("url");
        this.originalUrl = jsonPost.getString("orig_url");
        this.realUrl = jsonPost.getString("real_url");
        this.publishedDate = dateFormatter.fullFormat.parse(jsonPost.getString("date"));
        this.createdDate = dateFormatter.fullFormat.parse(jsonPost.getString("date_created"));
        this.source = jsonPost.getString("source");

        JSONArray postCategories = jsonPost.getJSONArray("categories");
        categories = new ArrayList<Category>();
        for (int j = 0; j < postCategories.length(); j++) {
            categories.add(new Category(postCategories.getJSONObject(j)));
        }

        images = new ArrayList<>();
        parseThumbnails(jsonPost);
        parseAttachments(jsonPost);

        // remove empty image objects from list
        List<PostImages> imagesForRemove = new ArrayList<>();
        // Removals are collected in a second list and applied afterwards, because removing inside
        // the for-each would throw ConcurrentModificationException.
        for (PostImages image : images)
            if (image.getFullImage() == null &&
                    image.getLargeImage() == null &&
                    image.getMediumImage() == null &&
                    image.getFallbackImage() == null) {
                imagesForRemove.add(image);
            }
        images.removeAll(imagesForRemove);

        Log.d("Adding Post", "Title - " + title);
    }

    private String replaceIframes(String rawContent) {
        String replacement = "";
        // An iframe without its closing tag is left as it is.
        if (rawContent.indexOf("<iframe") > -1 && rawContent.indexOf("</iframe>", rawContent.indexOf("<iframe")) > -1) {
            int startIndex = rawContent.indexOf("<iframe");
            int endIndex = rawContent.indexOf("</iframe>", startIndex);
            // The address is the first source attribute from the iframe on.
            if (rawContent.indexOf("src=\"", startIndex) > -1) {
                int srcIndex = rawContent.indexOf("src=\"", startIndex) + "src=\"".length();
                // The +1 and -1 cancel, so this is the index of the quote closing the src value.
                int srcLastIndex = rawContent.indexOf("\"", srcIndex) + "\"".length() - 1;
                String srcString = rawContent.substring(srcIndex, srcLastIndex).replaceFirst("//", "");
                replacement = "<a href=\"http://" + srcString + "\">" + srcString + "</a>";
                iframeCount++;
            }
            // replace substitutes every identical copy of that iframe text. When no src was found,
            // replacement is still empty and the iframe is deleted.
            rawContent = rawContent.replace(rawContent.substring(startIndex, endIndex + "</iframe>".length()), replacement);
        }
        return rawContent;
    }

    /**
     * Returns a formation url for displaying images with the correct size.
     */
    public static String buildSizedUrl(String url, int width, String levels, boolean data) {
        // For example, width 640, levels "2" and data true append "?sw=640x&lv=2&data=true" to the
        // url.
        Log.d("IVTAG", "Getting: " + url + "?sw=" + width + "x&lv=" + levels + "&data=" + data);
        return url + "?sw=" + width + "x&lv=" + levels + "&data=" + data;
    }

    /**
     * "thumbnail_images" may hold an array of image objects or a single object. optJSONArray
     * returns null for an object, which sends it to the single-object branch. An empty array adds
     * nothing.
     */
    private void parseThumbnails(JSONObject jsonPost) throws JSONException {
        if (jsonPost.has("thumbnail_images")) {
            JSONArray thumbnails = jsonPost.optJSONArray("thumbnail_images");
            if (thumbnails != null) {
                if (thumbnails.length() > 0) {
                    for (int i = 0; i < thumbnails.length(); i++) {
                        images.add(new PostImages(thumbnails.getJSONObject(i)));
                    }
                }
            } else {
                JSONObject imagesJson = jsonPost.optJSONObject("thumbnail_images");
                if (imagesJson != null) {
                    images.add(new PostImages(imagesJson));
                }
            }
        }
    }

    /**
     * An attachment is kept when its "images" value is a non-empty array, or when it has a "url"
     * or "full" key; other attachments are skipped.
     */
    private void parseAttachments(JSONObject jsonPost) throws JSONException {
        if (jsonPost.has("attachments")) {
            JSONArray attachments = jsonPost.getJSONArray("attachments");
            for (int i = 0; i < attachments.length(); i++) {
                JSONObject attachment = attachments.getJSONObject(i);
                if (attachment.has("images") && attachment.optJSONArray("images") != null
                        && attachment.optJSONArray("images").length() > 0) {
                    images.add(new PostImages(attachments.getJSONObject(i)));
                } else if (attachment.has("url") || attachment.has("full")) {
                    images.add(new PostImages(attachments.getJSONObject(i)));
                }
            }
        }
    }

    // strips the inline "(adsbygoogle ... .push({});" snippet from the content, when it is whole
    private void removeAds() {
        // Only the first snippet from "(adsbygoogle" to the next ".push({});" is located, but
        // replace removes every identical copy of it.
        if (processedContent.indexOf("(adsbygoogle") > -1 && processedContent.indexOf(".push({});", processedContent.indexOf("(adsbygoogle")) > -1) {
            int clearSubstrIndex = processedContent.indexOf("(adsbygoogle");
            int clearSubstrIndexLast = processedContent.indexOf(".push({});", clearSubstrIndex);
            processedContent = processedContent.replace(processedContent.substring(clearSubstrIndex, clearSubstrIndexLast + ".push({});".length()), "");
        }
    }

    /**
     * Uses the same query format as buildSizedUrl, applied to the thumbnail address.
     */
    public String buildThumbnailUrl(int width, String levels, boolean data) {
        return this.thumbnail + "?sw=" + width + "x&lv=" + levels + "&data=" + data;
    }

    /**
     * Reparses rawJson on each call, so the returned object is new each time; it is null when
     * parsing fails.
     */
    public JSONObject toJson() {
        JSONObject json = null;

        try {
            json = new JSONObject(rawJson);
        } catch (JSONException e) {
            Log.d("IVTAG", "Cannot convert raw post to json post", e);
        }
        return json;
    }

    public void setCommentCount(int commentCount) {
        this.commentCount = commentCount;
    }

    public List<PostImages> getImages() {
        return images;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    /**
     * Non-breaking spaces and object replacement characters become plain spaces, and both ends are
     * trimmed before the HTML is converted.
     */
    public Spanned getSpannedContent() {
        return Html.fromHtml(processedContent.replace('\u00A0', ' ')
                .replace('\uFFFC', ' ')
                .trim());
    }

    public String getProcessedContent() {
        return processedContent;
    }

    public String getId() {
        return id;
    }

    /**
     * Returns 0 and logs an error when the id is not a number.
     */
    public long getNumericId() {
        long result = 0L;
        try {
            result = Long.parseLong(id);
        } catch (NumberFormatException e) {
            Log.e("IVTAG", "Cannot parse id: " + id);
        }
        return result;
    }

    public Date getPublishedDate() {
        return publishedDate;
    }

    public String getTitle() {
        return title;
    }

    public String getIntro() {
        return intro;
    }

    public int getSimilarCount() {
        return similarCount;
    }

    /**
     * For example, a group id of 0 and an id of "42" give 42, so a post without a group forms its
     * own group.
     */
    public Long getSimilarGroupId() {
        if (similarGroupId == null || similarGroupId <= 0) {
            return getNumericId();
        }
        return similarGroupId;
    }

    public int getCommentCount() {
        return commentCount;
    }

    public String getSource() {
        return source;
    }

    public long getSourceId() {
        return sourceId;
    }

    public String getUrl() {
        return url;
    }

    public String getOriginalUrl() {
        return originalUrl;
    }

    public String getForwardUrl() {
        // The post url is encoded, so its own query stays in the link parameter.
        return "http://www.newsportal.example/forward_browsable?u=true&link=" + Uri.encode(url);
    }

    public String getRealUrl() {
        return realUrl;
    }

    /**
     * Only full sizes are compared. The strict comparison keeps the first of several equal widths,
     * and the result is "" when no full size is wider than 0.
     */
    public String getLargestImageUrl() {
        int bestWidth = 0;
        String bestImageUrl = "";
        if (images != null && images.size() > 0) {
            for (int i = 0; i < images.size(); i++) {
                if (images.get(i).getFullImage() != null
                        && images.get(i).getFullImage().getWidth() > bestWidth) {
                    bestWidth = images.get(i).getFullImage().getWidth();
                    bestImageUrl = images.get(i).getFullImage().getUrl();
                }
            }
        }
        return bestImageUrl;
    }

    /**
     * Uses rawContent, so iframes and the ad snippet are still present; title, intro and content
     * are separated by newlines.
     */
    public String getFullText() {
        return new StringBuilder(title).append("\n").append(intro).append("\n").append(rawContent).toString();
    }

    @Override
    public String toString() {
        return "Post{" +
                "mid='" + id + '\'' +
                ", mPublishedDate=" + publishedDate +
                ", mCreatedDate=" + createdDate +
                ", mTitle='" + title + '\'' +
                '}';
    }
}
