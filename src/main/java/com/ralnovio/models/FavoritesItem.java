/*
 * Serializable record for one favourite entry, holding a code, a display name, a style string,
 * category and message counts, and a flag telling whether the user has logged in to it before.
 * Both constructors leave the flag false, and toString returns the name.
 */
package com.ralnovio.models;

import java.io.Serializable;

public class FavoritesItem implements Serializable
{
	private static final long serialVersionUID = -4849297093766900728L;
	private String code;
    private String name;
    private String style;
    private int numCategories;
    private int numMessages;
    
    /**
     * Neither constructor sets this, so it stays false until setHasLoggedInBefore is called.
     */
    private boolean mHasLoggedInBefore = false;
    
    /**
     * Both counts start at 0 with this constructor.
     */
    public FavoritesItem(String code, String name, String style)
    {
    	this.code = code;
        this.name = name;
        this.style = style;
        this.numCategories = 0;
        this.numMessages = 0;
    }
    
    public FavoritesItem(String code, String name, String style, int numCategories, int numMessages)
    {
    	this.code = code;
        this.name = name;
        this.style = style;
        this.numCategories = numCategories;
        this.numMessages = numMessages;
    }
    
    public boolean hasLoggedInBefore()
    {
    	return this.mHasLoggedInBefore;
    }
    public void setHasLoggedInBefore(boolean b)
    {
    	this.mHasLoggedInBefore = b;
    }
    
    public String getCode() {
        return code;
    }
    public String getName() {
        return name;
    }
    public String getStyle()
    {
    	return style;
    }
    
    public void setCode(String code) {
        this.code = code;
    }
    public void setName(String name) {
        this.name = name;
    }
    public void setStyle(String style) {
        this.style = style;
    }
    
    public int getNumCategories()
    {
    	return this.numCategories;
    }
    public void setNumCategories(int num) 
    {
        this.numCategories = num;
    }
    public int getNumMessages()
    {
    	return this.numMessages;
    }
    public void setNumMessages(int num) 
    {
        this.numMessages = num;
    }
    /**
     * Returns the name unchanged, which may be null if the item was built with a null name.
     */
    public String toString()
    {
    	return getName();
    }
}
