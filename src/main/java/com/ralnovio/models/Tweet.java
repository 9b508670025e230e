package com.ralnovio.models;

/**
 * A tweet: for a retweet the message and thumbnail are the original tweet's, the text the
 * retweet's own.
 */
public class Tweet {
	private String message;
	private String thumbnail;
	private String text;

	public Tweet(String message, String thumbnail, String text) {
		this.message = message;
		this.thumbnail = thumbnail;
		this.text = text;
	}

	public String getMessage() {
		return message;
	}

	public String getThumbnail() {
		return thumbnail;
	}
}
