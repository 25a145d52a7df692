/*
 * Shifts a date by whole days or months through Calendar in the default time zone. Negative counts
 * move backwards.
 */
package net.britenix.util;

import java.util.Calendar;
import java.util.Date;

public abstract class TimeUtil {

	public static Date getDateXDayAfter(Date date,int xDay){
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.add(Calendar.DATE, xDay);
		return cal.getTime();
	}
	
	public static Date getDateXMonthAfter(Date date,int xMonth){
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		// Calendar clamps the day of month, so January 31 plus one month gives the last day of
		// February.
		cal.add(Calendar.MONTH, xMonth);
		return cal.getTime();
	}
	
}
