package com.lanmetra.thechurchapp.dataObjects;

import android.text.format.DateUtils;

import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.util.StringUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A single event
 */
public class EventItem {
	public static final String TAG = "EventItem";
	
	@Expose public Date startDate, endDate;
	@Expose public boolean allDay;
	
	/**
	 * Both are computed on first use and never cleared, so later changes to the dates are not
	 * reflected in them.
	 */
	private String dateDescription;
	private DateRangeInfo dateRangeInfo;

	/**
	 * Structure to hold information regarding date ranges, in order to format them best
	 * 
	 */
	public class DateRangeInfo {
		public boolean rangeExists;
		public boolean rangeExceedsOneDay; 	// True if rangeExists && endDate is on different day than startDate
		public boolean rangeExceedsOneMonth;	// True if rangeExists && endDate is at least a month past startDate
		public boolean rangeIsValid; 	// True if rangeExists && endDate is after startDate && !rangeExceedsOneMonth.
										// If rangeExists && !rangeIsValid, endDate hasn't been set / isn't valid - at least not yet.

        private boolean rangeCrossesCalendarDelta(Date startDate, Date endDate, int field, int delta) {
            // Counts from midnight of the start day in the default time zone. For DATE, 23:00 on
            // day 3 to 01:00 on day 4 is one day on, which meets a delta of 1, and so is 23:00 on
            // 31 January to 01:00 on 1 February.
            if (startDate == null || endDate == null)
                return false;

            Calendar startCal = Calendar.getInstance();
            startCal.setTime(startDate);
            startCal.set(Calendar.HOUR_OF_DAY, 0);
            startCal.set(Calendar.MINUTE, 0);
            startCal.set(Calendar.SECOND, 0);
            startCal.set(Calendar.MILLISECOND, 0);
            startCal.add(field, delta);

            return !endDate.before(startCal.getTime());
        }

        /**
         * Adds the delta with Calendar, so month lengths are respected. An end exactly at the
         * shifted start counts.
         */
        private boolean rangeAtLeastCalendarDelta(Date startDate, Date endDate, int field, int delta) {
            if (startDate == null || endDate == null)
                return false;

            Calendar startCal = Calendar.getInstance();
            startCal.setTime(startDate);
            startCal.add(field, delta);

            return endDate.getTime() - startCal.getTimeInMillis() >= 0;
        }

        public DateRangeInfo(Date startDate, Date endDate) {
			// Valid means the end is strictly after the start and less than one month later. Equal
			// times are invalid.
			rangeExists = (startDate != null && endDate != null);
			if (rangeExists) {
				rangeExceedsOneDay = rangeCrossesCalendarDelta(startDate, endDate, Calendar.DATE, 1);
				rangeExceedsOneMonth = rangeAtLeastCalendarDelta(startDate, endDate, Calendar.MONTH, 1);
				rangeIsValid = (endDate != null && endDate.getTime() - startDate.getTime() > 0 && !rangeExceedsOneMonth);
			}
		}
	}
	
	public EventItem() {
		
	}
	
	/**
	 * Returns the end date, or an hour after the start date if the date range isn't valid
	 */
	public Date getCalendarEndDate() {
		// With an invalid range and no start date, endDate is returned unchanged, possibly null.
		Date endDate = this.endDate;
		
		if (!getDateRangeInfo().rangeIsValid) {
			if (this.startDate != null) {
				Calendar myCal = Calendar.getInstance();
				myCal.setTime(this.startDate);
				myCal.add(Calendar.HOUR_OF_DAY, 1);
				endDate = myCal.getTime();
			}
		}
		
		return endDate;
	}
	
	public String getDateDescription() {
		if (dateDescription == null && startDate != null) {
			// Time is omitted for all-day events. The weekday is dropped below for valid multi-day
			// ranges.
			int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY;
			if (!allDay) {
				flags = flags | DateUtils.FORMAT_SHOW_TIME;
			}
			
			DateRangeInfo dri = getDateRangeInfo();
			
			if (dri.rangeIsValid && dri.rangeExceedsOneDay) {
				flags = flags & ~DateUtils.FORMAT_SHOW_WEEKDAY;
			}

			if (dri.rangeIsValid) {
				long calEndDate = endDate.getTime();
				
				// An end at local midnight gets one extra second, so the end day is shown rather
				// than treated as excluded.
				if ((dri.rangeExceedsOneDay || allDay) && getMsFromMidnight(endDate, TimeZone.getDefault()) == 0)
					calEndDate = calEndDate + DateUtils.SECOND_IN_MILLIS; 
				
				dateDescription = DateUtils.formatDateRange(TheChurchApp.getAppContext(), startDate.getTime(), calEndDate, flags);
			}
			else {
				dateDescription = DateUtils.formatDateTime(TheChurchApp.getAppContext(), startDate.getTime(), flags);
			}
		}
		
		return dateDescription;
	}

	public DateRangeInfo getDateRangeInfo() {
		// Built lazily from the current dates and then kept.
		if (dateRangeInfo == null)
			dateRangeInfo = new DateRangeInfo(startDate, endDate);

		return dateRangeInfo;
	}
	
	/**
	 * Returns the <i>time</i> parameter with its year and day of year taken from <i>dateDateOnly</i>
	 * @param dateDateOnly
	 * @param time
	 * @param timeZone - the time zone we're extracting date information from
	 */
	private Date applyTimeOverride(Date dateDateOnly, Date time, TimeZone timeZone) {
		// Copies YEAR and DAY_OF_YEAR in the given zone and keeps the time of day from time. A
		// time of 19:30 with a date on day 61 gives day 61 at 19:30.
		GregorianCalendar calDateOnly = new GregorianCalendar();
		calDateOnly.setTimeZone(timeZone);
		calDateOnly.setTime(dateDateOnly);
		
		GregorianCalendar calTimeOnly = new GregorianCalendar();
		calTimeOnly.setTimeZone(timeZone);
		calTimeOnly.setTime(time);
		calTimeOnly.set(GregorianCalendar.YEAR, calDateOnly.get(GregorianCalendar.YEAR));
		calTimeOnly.set(GregorianCalendar.DAY_OF_YEAR, calDateOnly.get(GregorianCalendar.DAY_OF_YEAR));
		
		return calTimeOnly.getTime();
	}
	
	private int getMsFromMidnight(Date date, TimeZone timeZone) {
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTimeZone(timeZone);
		cal.setTime(date);
		
		int hours = cal.get(GregorianCalendar.HOUR_OF_DAY);
		int minutes = cal.get(GregorianCalendar.MINUTE);
		int seconds = cal.get(GregorianCalendar.SECOND);
		
		// 01:02:03.004 gives ((1*60+2)*60+3)*1000+4 = 3723004. The maximum, 86399999, fits in an
		// int.
		return (((hours * 60) + minutes) * 60 + seconds) * 1000 + cal.get(GregorianCalendar.MILLISECOND);
	}
		
	/**
	 * Sets dates and times from legacy-format strings
	 */
	public void setLegacyDatesAndTimes(String startDateStr, String startTimeStr, String endDateStr, String endTimeStr) {
		this.startDate = StringUtil.parseDate(TAG, startDateStr);
		this.endDate = StringUtil.parseDate(TAG, endDateStr);
		
		Date start = null;
		Date end = null;
		
		// Expects strings like "07:30 PM".
		DateFormat df = new SimpleDateFormat("hh:mm aa", Locale.US);
		
		TimeZone timeZone = TimeZone.getDefault();

		//use the time zone offset given in the start date string
		int offsetMs = StringUtil.getTimeZoneOffset(startDateStr);
		// The parsed times use the offset from the start date string, not the device zone.
		timeZone.setRawOffset(offsetMs);
		
		//see if this time zone is within DST
        boolean inDaylightTime = startDate != null ? timeZone.inDaylightTime(startDate) : false;
		
		//if time is in DST, raw offset should not include DST's offset
		if (inDaylightTime) {
			// When the start date is in daylight time, the raw offset drops one hour so raw plus
			// daylight saving equals the given offset. For example, a given −7h becomes raw −8h
			// plus 1h.
			timeZone.setRawOffset(offsetMs - (60 * 60 * 1000));
		}
		
		df.setTimeZone(timeZone);
		
		try {
			// Both times share one try block, so a failure on the start time leaves the end time
			// unparsed as well.
			if (StringUtil.isNotEmpty(startTimeStr))
				start = df.parse(startTimeStr);
			if (StringUtil.isNotEmpty(endTimeStr))
				end = df.parse(endTimeStr);
		}
		catch(Exception e) { }
			
		// The times are applied only after both dates are parsed, because each override needs its
		// date.
		if (startDate != null && start != null) {
			startDate = applyTimeOverride(startDate, start, timeZone);
		}
		
		if (endDate != null && end != null) {
			endDate = applyTimeOverride(endDate, end, timeZone);
		}
		
		//if end date is null but both times are supplied, use the start date (if any) with the end time
		if (endDate == null && startDate != null && start != null && end != null) {
			endDate = applyTimeOverride(startDate, end, timeZone);
		}
		
		// All-day only when every present value is at midnight, and a null value counts as
		// midnight. This only ever sets allDay to true, never back to false.
		boolean isAllDay = (start == null || getMsFromMidnight(start, timeZone) == 0) && 
				(end == null || getMsFromMidnight(end, timeZone) == 0) &&
				(startDate == null || getMsFromMidnight(startDate, timeZone) == 0) &&
				(endDate == null || getMsFromMidnight(endDate, timeZone) == 0);
		
		if (isAllDay) {
			allDay = true;
		}
	}
}
