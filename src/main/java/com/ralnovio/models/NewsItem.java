/*
 * Holds one news entry whose values are set once through the constructor and then only read
 * through getters, since the class has no setters.
 */
package com.ralnovio.models;

import java.io.Serializable;

/**
 * Class to hold news elements
 */
public class NewsItem implements Serializable 
{
	/**
	 * A fixed id keeps stored objects readable after recompiling.
	 */
	private static final long serialVersionUID = 4852544598810616810L;
	private int id;
    private String excerpt;
    private String thumbnail;
    private String content;
    private String title;
    private long timestamp;
    private String url;
    
    /**
     * The parameter order differs from the field order, with excerpt before thumbnail and content
     * before title, so callers must pass the arguments in exactly this order.
     */
    public NewsItem(int id, String excerpt, String thumbnail, String content, String title, long timestamp, String url)
    {
    	this.id = id;
        this.thumbnail = thumbnail;
        this.excerpt = excerpt;
        this.content = content;
        this.title = title;
        this.timestamp = timestamp;
        this.url = url;
    }

    public int getId() {
        return id;
    }

	public String getExcerpt() {
		return excerpt;
	}

	public String getThumbnail() {
		return thumbnail;
	}

	public String getContent() {
		return content;
	}

	public String getTitle() {
		return title;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public String getUrl() {
		return url;
	}
}
