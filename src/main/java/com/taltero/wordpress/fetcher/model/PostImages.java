/*
 * Reads up to three named sizes, "full", "large" and "medium", from an image JSON object. The
 * sizes are taken from a nested "images" object when that key exists, or otherwise from the object
 * itself. A fallback comes from a top-level "url". Each named size must hold "url", "width" and
 * "height", or JSONException is thrown. Post drops any instance whose four sizes are all null.
 */
package com.taltero.wordpress.fetcher.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Purpose
 * Single or Multiple images with multiple Sizes per Post
 *
 * Each Image Size has url, width and height
 */
public class PostImages implements Serializable {

    private ImageInfo fullImage;
    private ImageInfo largeImage;
    private ImageInfo mediumImage;
    private ImageInfo fallbackImage;

    public PostImages(JSONObject imageJsonObject) throws JSONException {
        // If "images" exists but is not an object, for instance an array, no named size is read
        // and only the fallback can be set.
        if (imageJsonObject.has("images")) {
            JSONObject imagesJsonObject = imageJsonObject.optJSONObject("images");
            if (imagesJsonObject != null) {
                parseFull(imagesJsonObject);
                parseLarge(imagesJsonObject);
                parseMedium(imagesJsonObject);
            }
        } else {
            parseFull(imageJsonObject);
            parseLarge(imageJsonObject);
            parseMedium(imageJsonObject);
        }
        // The fallback checks the outer object, not the nested one. So
        // {"images":{"full":...},"url":"u"} gets both a full size and a fallback with width and
        // height 0.
        parseFallback(imageJsonObject);
    }

    private void parseFallback(JSONObject imageJsonObject) throws JSONException {
        if (!imageJsonObject.has("full") && !imageJsonObject.has("large") && !imageJsonObject.has("medium")) {
            if (imageJsonObject.has("url")) {
                fallbackImage = new ImageInfo(imageJsonObject.getString("url"), 0, 0);
            }
        }
    }

    /**
     * parseLarge and parseMedium follow the same pattern for their own keys.
     */
    private void parseFull(JSONObject imageJsonObject) throws JSONException {
        if (imageJsonObject.has("full")) {
            String url = imageJsonObject.getJSONObject("full").getString("url");
            int width = imageJsonObject.getJSONObject("full").getInt("width");
            int height = imageJsonObject.getJSONObject("full").getInt("height");
            fullImage = new ImageInfo(url, width, height);
        }
    }

    private void parseLarge(JSONObject imageJsonObject) throws JSONException {
        if (imageJsonObject.has("large")) {
            String url = imageJsonObject.getJSONObject("large").getString("url");
            int width = imageJsonObject.getJSONObject("large").getInt("width");
            int height = imageJsonObject.getJSONObject("large").getInt("height");
            largeImage = new ImageInfo(url, width, height);
        }
    }

    private void parseMedium(JSONObject imageJsonObject) throws JSONException {
        if (imageJsonObject.has("medium")) {
            String url = imageJsonObject.getJSONObject("medium").getString("url");
            int width = imageJsonObject.getJSONObject("medium").getInt("width");
            int height = imageJsonObject.getJSONObject("medium").getInt("height");
            mediumImage = new ImageInfo(url, width, height);
        }
    }

    public ImageInfo getFullImage() {
        return fullImage;
    }

    public ImageInfo getLargeImage() {
        return largeImage;
    }

    public ImageInfo getMediumImage() {
        return mediumImage;
    }

    public ImageInfo getFallbackImage() {
        return fallbackImage;
    }
}
