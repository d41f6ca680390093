/*
 * Holds one size of an image: its URL plus width and height in pixels. A fallback size built by
 * PostImages has width and height 0.
 */
package com.taltero.wordpress.fetcher.model;

import java.io.Serializable;

/**
 * Purpose
 * Represents a size of Image (url, width, height)
 */

public class ImageInfo implements Serializable {
    private String url;
    private int width;
    private int height;

    public ImageInfo(String url, int width, int height) {
        this.url = url;
        this.width = width;
        this.height = height;
    }

    public String getUrl() {
        return url;
    }

    public int getWidth() {
        return width;
    }
}
