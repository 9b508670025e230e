/*
 * Holds a team's id, name, description and thumbnail, fixed at construction, plus a favorite flag
 * that starts false and is the only field setIsFavorite can change; compareTo reads that flag
 * first and the name second.
 */
package com.ralnovio.models;

/**
 * A team of a teams page. Sorting puts the favourite teams first, each group by name.
 */
public class TeamItem implements Comparable<TeamItem> {
	private int id;
	private String name;
	private String description;
	private String thumbnail;
	private boolean favorite = false;

	public TeamItem(int id, String name, String description, String thumbnail) {
		this.id = id;
		this.name = name;
		this.description = description;
		this.thumbnail = thumbnail;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getThumbnail() {
		return thumbnail;
	}

	public boolean isFavorite() {
		return favorite;
	}

	public void setIsFavorite(boolean favorite) {
		this.favorite = favorite;
	}

	public int compareTo(TeamItem other) {
		if (favorite != other.isFavorite()) {
			return favorite ? -1 : 1;
		}
		// Case is ignored, so "ajax" and "Ajax" give 0 and "b" sorts before "C".
		return name.compareToIgnoreCase(other.getName());
	}
}
