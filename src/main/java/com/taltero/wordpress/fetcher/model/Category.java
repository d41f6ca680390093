package com.taltero.wordpress.fetcher.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Category implements Parcelable, Serializable {
    private String slug;
    private String title;
    private Integer id;
    private int postCount;

    private Category(Parcel in) {
        this.id = in.readInt();
        this.title = in.readString();
        this.postCount = in.readInt();
        this.slug = in.readString();
    }

    public Category(JSONObject json) throws JSONException {
        try {
            // The id is read as a string and converted, so both "5" and 5 in the JSON work. A
            // non-numeric id throws before any field is set, which leaves every field at its
            // default.
            this.id = Integer.valueOf(json.getString("id"));
            this.postCount = json.getInt("post_count");
            // Html.fromHtml decodes entities and tags, so the title and slug hold plain text.
            this.title = Html.fromHtml(json.getString("title")).toString();
            this.slug = Html.fromHtml(json.getString("slug")).toString();
        } catch (NumberFormatException e) {
            // a non-numeric id leaves the category unfilled
        }
    }

    public String toJson() {
        JSONObject json = new JSONObject();

        try {
            json.put("id", this.id);
            json.put("post_count", this.postCount);
            json.put("title", this.title);
            json.put("slug", this.slug);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json.toString();
    }

    public Integer getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        // Returns the title, which is null for a category left unfilled by a non-numeric id.
        return getTitle();
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(id);
        parcel.writeString(title);
        parcel.writeInt(postCount);
        parcel.writeString(slug);
    }

    public static final Parcelable.Creator<Category> CREATOR =
            new Parcelable.Creator<Category>() {
                public Category createFromParcel(Parcel in) {
                    return new Category(in);
                }

                public Category[] newArray(int size) {
                    return new Category[size];
                }
            };
}
