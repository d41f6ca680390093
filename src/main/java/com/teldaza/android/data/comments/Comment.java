/*
 * Holds one comment as Jackson binds it from the server's JSON. The snake_case getters and setters
 * name the JSON keys, unknown keys are skipped, and created_at is read with the date pattern that
 * CommentHelper sets on its mapper. CommentHelper orders its list by the id values and removes
 * entries by instance.
 */
package com.teldaza.android.data.comments;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Comment {
    /**
     * No equals or hashCode is defined, so a List.remove of a Comment matches only that same
     * object and not an equal-looking copy; id is the value CommentHelper compares to decide
     * whether a batch is newer.
     */
    private long id, user_id, news_id, parent_id;
    private String text;
    private int vote_up, vote_down;
    private boolean owner;
    private Date created_at;

	public boolean isOwner() {
		return owner;
	}

	public Date getCreated_at() {
		return created_at;
	}

	public long getId() {
		return id;
	}

	public long getNews_id() {
		return news_id;
	}

	public long getParent_id() {
		return parent_id;
	}

	public String getText() {
		return text;
	}

	public long getUser_id() {
		return user_id;
	}

	public int getVote_down() {
		return vote_down;
	}

	public int getVote_up() {
		return vote_up;
	}

	public void setCreated_at(Date created_at) {
		this.created_at = created_at;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setNews_id(long news_id) {
		this.news_id = news_id;
	}

	public void setOwner(boolean owner) {
		this.owner = owner;
	}

	public void setParent_id(long parent_id) {
		this.parent_id = parent_id;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setUser_id(long user_id) {
		this.user_id = user_id;
	}

	public void setVote_down(int vote_down) {
		this.vote_down = vote_down;
	}

	public void setVote_up(int vote_up) {
		this.vote_up = vote_up;
	}

	@Override
	public String toString() {
		return "Comment{" +
				"id=" + id +
				", user_id=" + user_id +
				", news_id=" + news_id +
				", parent_id=" + parent_id +
				", text='" + text + '\'' +
				", vote_up=" + vote_up +
				", vote_down=" + vote_down +
				", owner=" + owner +
				", created_at=" + created_at +
				'}';
	}
}
