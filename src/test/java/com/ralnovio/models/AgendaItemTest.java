/*
 * Exercises AgendaItem's date labels with fixed calendars and Dutch month names, its time-clearing
 * helpers, and the recurrence data it takes from an iCal VEvent. The Robolectric application is
 * used as the Context, because getTimeString and getStartDateString take one to build their text.
 * Each label is asked for relative to a given day, and for a list or a month view.
 */
package com.ralnovio.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Calendar;
import java.util.GregorianCalendar;

import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.property.RRule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AgendaItemTest {

	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Months are zero-based as in GregorianCalendar, so 2 is March. For example, at(2025, 2, 5,
	 * 14, 0) is 5 March 2025 at 14:00.
	 */
	private static Calendar at(int year, int month, int day, int hour, int minute) {
		return new GregorianCalendar(year, month, day, hour, minute);
	}

	/**
	 * Builds an item with a fixed title and content and no iCal event, and returns its label as
	 * seen from day.
	 */
	private String label(Calendar start, Calendar end, int type, Calendar day, boolean monthView) {
		return new AgendaItem("t", "c", start, end, type, null).getTimeString(context, day, monthView);
	}

	@Test
	public void timeStringForEachKindOfItem() {
		Calendar day = at(2025, Calendar.MARCH, 5, 0, 0);
		assertEquals("5 maart", label(at(2025, 2, 5, 10, 0), null, AgendaItem.INPUT_TYPE_CMS, day, false));
		// A CMS item ending on 3 March is labelled up to 2 March, so the end shown is one day
		// before the end given.
		assertEquals("1 maart - 2 maart", label(at(2025, 2, 1, 0, 0), at(2025, 2, 3, 0, 0), AgendaItem.INPUT_TYPE_CMS, day, false));
		// An iCal item on a single day shows the date once, followed by both times.
		assertEquals("5 maart 14:00 - 16:00", label(at(2025, 2, 5, 14, 0), at(2025, 2, 5, 16, 0), AgendaItem.INPUT_TYPE_ICAL, day, false));
		assertEquals("3 maart 14:00 - 8 maart 10:00", label(at(2025, 2, 3, 14, 0), at(2025, 2, 8, 10, 0), AgendaItem.INPUT_TYPE_ICAL, day, false));
		// The start in 2024 carries its year because it differs from the 2025 of day, while the
		// end in 2025 carries none.
		assertEquals("30 december 2024 20:00 - 5 maart 01:00",
				label(at(2024, 11, 30, 20, 0), at(2025, 2, 5, 1, 0), AgendaItem.INPUT_TYPE_ICAL, day, false));
		assertEquals("5 maart 14:00", label(at(2025, 2, 5, 14, 0), null, AgendaItem.INPUT_TYPE_ICAL, day, false));
		// In month view no label is given for a CMS item without an end, nor for an iCal item
		// whose start equals its end.
		assertNull(label(at(2025, 2, 5, 0, 0), null, AgendaItem.INPUT_TYPE_CMS, day, true));
		assertNull(label(at(2025, 2, 5, 14, 0), at(2025, 2, 5, 14, 0), AgendaItem.INPUT_TYPE_ICAL, day, true));
		// The start date puts the day and the month on separate lines.
		assertEquals("5\nmaart", new AgendaItem("t", "c", day, null, AgendaItem.INPUT_TYPE_CMS, null).getStartDateString(context));
	}

	@Test
	public void clearedTimeCountsAsNoTime() {
		Calendar c = at(2025, 2, 5, 14, 30);
		assertFalse(AgendaItem.hasNoOrZeroTimeSet(c));
		// clearCalendarTime changes the calendar it is given, as the next assertion shows with c
		// itself now at midnight.
		assertTrue(AgendaItem.hasNoOrZeroTimeSet(AgendaItem.clearCalendarTime(c)));
		assertEquals(at(2025, 2, 5, 0, 0).getTime(), c.getTime());
		Calendar day = at(2025, 2, 5, 0, 0);
		AgendaItem item = new AgendaItem("t", "c", AgendaItem.clearCalendarTime(at(2025, 2, 5, 14, 30)), null, AgendaItem.INPUT_TYPE_ICAL, null);
		assertEquals("5 maart", item.getTimeString(context, day, false));
		// The label is asked for twice to show that a call does not change what the next call
		// returns.
		assertEquals("5 maart", item.getTimeString(context, day, false));
	}

	@Test
	public void icalEventKeepsItsRecurrenceRule() throws Exception {
		VEvent event = new VEvent();
		// The RRULE property placed on the event comes back as text from getRecurrenceRule. With
		// no recurrence date on the event, getRecurrenceDate is null.
		event.getProperties().add(new RRule("FREQ=WEEKLY;BYDAY=TU"));
		AgendaItem item = new AgendaItem("t", "c", at(2025, 2, 4, 19, 0), null, AgendaItem.INPUT_TYPE_ICAL, event);
		assertEquals("FREQ=WEEKLY;BYDAY=TU", item.getRecurrenceRule());
		assertNull(item.getRecurrenceDate());
	}
}
