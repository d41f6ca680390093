/*
 * Joins prefix, suffix and version into one string; the constructor sets only the prefix.
 */
package com.taltero.wordpress.fetcher.model;

public class Descriptor {
    private String suffix;
    private int version;
    private String prefix;

    public Descriptor(String prefix) {
        this.prefix = prefix;
    }

    public String compose() {
        return prefix + suffix + version;
    }
}
