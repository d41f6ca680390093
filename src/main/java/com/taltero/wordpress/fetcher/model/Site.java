/*
 * Builds a site and its categories from JSON, counting the subscribed categories while reading
 * them. Each SiteCategory stores the id of its site. The counts are fixed at construction, and
 * setSubscribed changes only the site's own flag.
 */
package com.taltero.wordpress.fetcher.model;

import java.io.Serializable;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Site implements Serializable {

    private String id;
    private String name;
    private boolean subscribed;
    private LinkedList<SiteCategory> categories = new LinkedList<SiteCategory>();
    private String logo;
    private int subscribedCount = 0;
    private int categoryCount = 0;

    public Site(JSONObject site) throws JSONException {
        id = site.getString("id");
        name = site.getString("name");
        logo = site.getString("logo");
        subscribed = site.getBoolean("subscribed");
        JSONArray categoriesArray = site.getJSONArray("categories");
        for (int i = 0; i < categoriesArray.length(); i++) {
            JSONObject c = categoriesArray.getJSONObject(i);
            // This local shadows the site's subscribed field and holds the category's own flag.
            boolean subscribed = c.getBoolean("subscribed");
            categories.add(new SiteCategory(c.getString("id"), id, c.getString("name"), subscribed));
            if (subscribed) {
                subscribedCount++;
            }
        }
        // Set once here, so later changes to the list returned by getCategories do not update it.
        categoryCount = categories.size();
    }

    public String getId() {
        return id;
    }

    public void setSubscribed(boolean subscribed) {
        this.subscribed = subscribed;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the internal list itself, so changes made by callers alter the site.
     */
    public LinkedList<SiteCategory> getCategories() {
        return categories;
    }

    public boolean isSubscribed() {
        return subscribed;
    }

    /**
     * A non-static inner class, so each instance holds a reference to its Site and is serialized
     * with it.
     */
    public class SiteCategory implements Serializable {
        private String id;
        private String siteId;
        private String name;
        private boolean subscribed;

        public SiteCategory(String id, String siteId, String name, boolean subscribed) {
            this.id = id;
            this.siteId = siteId;
            this.name = name;
            this.subscribed = subscribed;
        }
    }
}
