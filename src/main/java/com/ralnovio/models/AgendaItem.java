/*
 * Holds one calendar event from either of two sources, marked by an input-type constant, and turns
 * its start and end into short display text using month names from string resources. When an
 * iCalendar component is given, the constructor copies its RRULE and RDATE values. Items compare
 * by start date, so lists of them sort chronologically. getTimeString chooses among a date-only
 * format, a range with dates and times, a format for events that started before the reference day,
 * and a same-day format. clearCalendarTime and hasNoOrZeroTimeSet are the helpers that decide
 * whether a Calendar carries a time of day.
 */
package com.ralnovio.models;

import android.content.Context;
import android.util.Log;

import fresh.mavie.R;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import net.fortuna.ical4j.model.Component;

/**
 * Agenda Item class, used to fetch from both iCalendar and CMS.
 */
public class AgendaItem implements Serializable, Comparable<AgendaItem> {
    /**
     * Values for inputType; getTimeString always gives CMS items the date-only format.
     */
    public static final int INPUT_TYPE_CMS = 1;
    public static final int INPUT_TYPE_ICAL = 2;
    /**
     * A fixed id keeps serialized objects readable after the class is recompiled, as long as the
     * fields stay compatible.
     */
    private static final long serialVersionUID = -9094954077242995929L;

    private int inputType;
    private String title;
    private String content;
    private Calendar startDate;
    private Calendar endDate;
    /**
     * Both recurrence fields hold the raw property text, unparsed, and stay null without a
     * component or when the component lacks the property.
     */
    private String recurrenceRule;
    private String recurrenceDate;

    public AgendaItem(String title, String content, Calendar startDate, Calendar endDate, int inputType, Component icalComponent) {

        this.title = title;
        this.content = content;
        this.startDate = startDate;
        this.endDate = endDate;
        this.inputType = inputType;
        if(icalComponent != null)
        {
        	// Logs every property of each component at error level.
        	Log.e("agenda","icalComponent: " + icalComponent.getProperties());
	        recurrenceRule = (icalComponent.getProperty("RRULE") == null) ? null :icalComponent.getProperty("RRULE").getValue();
	        recurrenceDate = (icalComponent.getProperty("RDATE") == null) ? null :icalComponent.getProperty("RDATE").getValue();
        }
    }

    public int getInputType() {
        return this.inputType;
    }

    public String getTitle() {
        return this.title;
    }
    
    public String getRecurrenceRule() {
        return this.recurrenceRule;
    }
    
    public String getRecurrenceDate() {
        return this.recurrenceDate;
    }

    public String getContent() {
        return this.content;
    }

    public Calendar getStartDate() {
        return this.startDate;
    }

    public Calendar getEndDate() {
        return this.endDate;
    }

    public int compareTo(AgendaItem otherAgendaItem) {
        // Orders by the start instants and returns 0 for equal starts; a null start date on either
        // item throws NullPointerException.
        return this.startDate.compareTo(otherAgendaItem.getStartDate());
    }

    /**
     * Changes the given calendar in place and returns it; the cleared fields read back as 0, so
     * for example 14:30 on some day becomes 00:00 on that day.
     */
    public static Calendar clearCalendarTime(Calendar c) {
        c.clear(Calendar.MILLISECOND);
        c.clear(Calendar.SECOND);
        c.clear(Calendar.MINUTE);
        c.clear(Calendar.HOUR_OF_DAY);
        c.clear(Calendar.HOUR);
        c.clear(Calendar.AM_PM);
        
        return c;
    }

    /**
     * True when each time field is either unset or zero, so 00:00 passes and 00:00:30 does not;
     * milliseconds are not checked.
     */
    public static boolean hasNoOrZeroTimeSet(Calendar c) {
        return (
            (!c.isSet(Calendar.HOUR_OF_DAY) || c.get(Calendar.HOUR_OF_DAY) == 0) && 
            (!c.isSet(Calendar.HOUR) || c.get(Calendar.HOUR) == 0) &&
            (!c.isSet(Calendar.MINUTE) || c.get(Calendar.MINUTE) == 0) &&
            (!c.isSet(Calendar.SECOND) || c.get(Calendar.SECOND) == 0)
        );
    }
    
    public String getTimeString(Context context, Calendar currentDay, boolean forMonthView)
    {
    	String dateTimeInformationText = null;
    	String[] monthName = getMonthNames(context);
    	// Uses 24-hour time in the default locale and time zone.
    	SimpleDateFormat df = new SimpleDateFormat("HH:mm");
    	
    	Calendar startDate = getStartDate();
        // The end date is cloned because it may be moved back a day below, and the item's own end
        // must not change.
        Calendar endDate = getEndDate() == null ? null : (Calendar)getEndDate().clone(); // if endDate is non-null, clone it, otherwise null
        
        Calendar tomorrow = (Calendar)currentDay.clone();
        // Gives a threshold just past the reference day: a current day of day 5 at 00:00 yields
        // day 6 at 00:00:01.
        tomorrow.add(Calendar.DAY_OF_MONTH, 1); tomorrow.add(Calendar.SECOND, 1);
        
        //display time from the next day as well, unless it's ends set to 00:00 as the end time
        if(endDate != null && hasNoOrZeroTimeSet(endDate))
        {
        	// Example: an end of day 7 at 00:00 becomes day 6 at 00:00, so the range ends on the
        	// last day the event actually covers.
        	endDate.add(Calendar.DAY_OF_MONTH, -1);
        }
        
        // CMS items and starts with no time of day get dates only, without times.
        if(getInputType() == AgendaItem.INPUT_TYPE_CMS || hasNoOrZeroTimeSet(startDate))
        {
        	String startDateText = new StringBuilder()
        		.append(startDate.get(Calendar.DAY_OF_MONTH)).append(" ")
        		.append(monthName[startDate.get(Calendar.MONTH)]).toString();
        	
        	// A range spanning days shows "start - end" dates; in month view a single-day item
        	// gets null.
        	if(endDate != null && endDate.after(startDate))
        	{
        		dateTimeInformationText = new StringBuilder()
        			.append(startDateText).append(" - ")
        			.append(endDate.get(Calendar.DAY_OF_MONTH)).append(" ")
        			.append(monthName[endDate.get(Calendar.MONTH)]).toString();
        	}
        	else
        	{
        		if(!forMonthView)
        		{
        			dateTimeInformationText = startDateText;
        		}
        	}
        }
        else 
        {
            // Example with month name M and a current day of day 5: a start of day 3 at 10:00 and
            // an end of day 8 at 18:00 give "3 M 10:00 - 8 M 18:00".
            if(endDate != null && !tomorrow.after(endDate)) // tomorrow.after(endDate) -> e.g. from 1 january 00:00 to 31 december 23:59, you don't want to see the entire every day this is running.
            {
            	dateTimeInformationText = new StringBuilder()
    	    	    .append(startDate.get(Calendar.DAY_OF_MONTH)).append(" ") // date
    	    	    .append(monthName[startDate.get(Calendar.MONTH)]).toString();
            
        		// The year is added only when the start falls in an earlier year than the current
        		// day, and for the end only in a later year.
        		if(startDate.get(Calendar.YEAR) < currentDay.get(Calendar.YEAR)) // add year
        		{
        			dateTimeInformationText = new StringBuilder()
        		    	.append(dateTimeInformationText).append(" ").append(startDate.get(Calendar.YEAR)).toString();
        		}
        		
        		// time
        		dateTimeInformationText = new StringBuilder()
    	    	    .append(dateTimeInformationText).append(" ").append(df.format(startDate.getTime())).toString();
            	
            	dateTimeInformationText = new StringBuilder()
        			.append(dateTimeInformationText).append(" - ")
        			.append(endDate.get(Calendar.DAY_OF_MONTH)).append(" ")
        			.append(monthName[endDate.get(Calendar.MONTH)]).toString();
            	
            	if(endDate.get(Calendar.YEAR) > currentDay.get(Calendar.YEAR))
            	{
            		// Add year
            		dateTimeInformationText = new StringBuilder()
            			.append(dateTimeInformationText).append(" ").append(endDate.get(Calendar.YEAR)).toString();
            	}
            	
            	// time
        		dateTimeInformationText = new StringBuilder()
    	    	    .append(dateTimeInformationText).append(" ").append(df.format(endDate.getTime())).toString();
            }
            else if(startDate.before(currentDay))
            {
            	
            	// date
            	dateTimeInformationText = new StringBuilder()
    	    	    .append(startDate.get(Calendar.DAY_OF_MONTH)).append(" ") // date
    	    	    .append(monthName[startDate.get(Calendar.MONTH)]).toString();
            
        		// Reached when the event started before the current day and either ends before the
        		// threshold or has no end; the end part is added only when an end exists.
        		if(startDate.get(Calendar.YEAR) < currentDay.get(Calendar.YEAR)) // add year
        		{
        			dateTimeInformationText = new StringBuilder()
        		    	.append(dateTimeInformationText).append(" ").append(startDate.get(Calendar.YEAR)).toString();
        		}
        		
        		// time
        		dateTimeInformationText = new StringBuilder()
    	    	    .append(dateTimeInformationText).append(" ").append(df.format(startDate.getTime())).toString();
        		
        		if(endDate != null)
        		{
	        		dateTimeInformationText = new StringBuilder()
	        			.append(dateTimeInformationText).append(" - ")
	        			.append(endDate.get(Calendar.DAY_OF_MONTH)).append(" ")
	        			.append(monthName[endDate.get(Calendar.MONTH)]).toString();
	        		
	        		if(endDate.get(Calendar.YEAR) > currentDay.get(Calendar.YEAR))
	            	{
	            		// Add year
	            		dateTimeInformationText = new StringBuilder()
	            			.append(dateTimeInformationText).append(" ").append(endDate.get(Calendar.YEAR)).toString();
	            	}
	        		
	        		// time
	        		dateTimeInformationText = new StringBuilder()
	    	    	    .append(dateTimeInformationText).append(" ").append(df.format(endDate.getTime())).toString();
        		}
            }
		    else 
		    {
		    	// Reached for events starting on or after the current day that end before the
		    	// threshold or have no end.
		    	String startTime = df.format(startDate.getTime());
			    
			    // Without an end, the text is "day month time", e.g. "5 M 10:00".
			    if(endDate == null)  {
				    
			        dateTimeInformationText = new StringBuilder()
				        .append(startDate.get(Calendar.DAY_OF_MONTH)).append(" ")
				        .append(monthName[startDate.get(Calendar.MONTH)]).append(" ")
				        .append(startTime).toString();
				    
			    } 
			    else if(endDate.after(startDate)) 
			    {
			        
			        // Only the time is shown for the end, e.g. "5 M 10:00 - 12:00", because start
			        // and end fall on the same day here.
			        String endTime = df.format(endDate.getTime());
			        
			    	dateTimeInformationText = new StringBuilder()
			    		.append(startDate.get(Calendar.DAY_OF_MONTH)).append(" ")
			    	    .append(monthName[startDate.get(Calendar.MONTH)]).append(" ")
			    	    .append(startTime).append(" - ").append(endTime).toString();
			    	
			    }
			    else if(!forMonthView) 
			    {
			    	// An end that is not after the start gives a date only, or null in month view.
			    	dateTimeInformationText = new StringBuilder()
	    			    .append(startDate.get(Calendar.DAY_OF_MONTH)).append(" ")
	    			    .append(monthName[startDate.get(Calendar.MONTH)]).toString();
			    }
			}
        }
        // May be null, namely in the month-view cases above.
        return dateTimeInformationText;
    }
    
    public String getStartDateString(Context context)
    {
    	// Reads the item's own start date and puts the day and month on two lines, e.g. "5\nM".
    	String[] monthName = getMonthNames(context);
    	return new StringBuilder()
    	.append(startDate.get(Calendar.DAY_OF_MONTH)).append("\n") // date
    	.append(monthName[startDate.get(Calendar.MONTH)]).toString();
    	
    }
    
    /**
     * Index 0 to 11 matches Calendar.MONTH, where January is 0, so monthName[get(MONTH)] picks the
     * right name; each call builds a new array from the resources.
     */
    public static String[] getMonthNames(Context context)
    {
    	return new String[] {
        	context.getString(R.string.month_jan), 
        	context.getString(R.string.month_feb), 
        	context.getString(R.string.month_maa), 
        	context.getString(R.string.month_apr),
        	context.getString(R.string.month_mei), 
        	context.getString(R.string.month_jun), 
        	context.getString(R.string.month_jul),
        	context.getString(R.string.month_aug), 
        	context.getString(R.string.month_sep), 
        	context.getString(R.string.month_okt), 
        	context.getString(R.string.month_nov), 
        	context.getString(R.string.month_dec)
    	};
    }
}
