/*
 * Formats and parses timestamps of the form yyyy-MM-dd'T'HH:mm:ss in UTC. parseDate renders one as
 * a short readable string, getFormattedNow formats the current time, and setFormat swaps the
 * pattern. hasTimeShiftedFromServer reports whether the device clock is ahead of a server time by
 * more than a tolerance.
 */
package com.solretia.mobi2goprinter.util;

import com.solretia.mobi2goprinter.solretia.SolreTiaLog;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import main.java.com.mindscapehq.android.raygun4android.RaygunClient;

public class DateUtils {
    private final String TAG = DateUtils.class.getSimpleName();

	/**
	 * In milliseconds, so 40 seconds; public and non-final, so any caller can change it for every
	 * instance.
	 */
	public static long TIME_SHIFT_TOLERANCE = 40000;
	private SimpleDateFormat simpleDateFormat;

	public DateUtils() {
        DateFormat.getDateTimeInstance().format(new Date());
        simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

    /**
     * The new formatter keeps the UTC set in the constructor, which parseDate's calendar reads in.
     */
    public void setFormat(String dateFormat) {
        simpleDateFormat = new SimpleDateFormat(dateFormat);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }
    public String getFormattedNow() {
        return simpleDateFormat.format(System.currentTimeMillis());
    }

    /**
     * Turns a UTC timestamp into "h:mmam Day D Mon YYYY", e.g. 13:05 gives "1:05pm", and an hour
     * of 0 prints as 12. Day and month names follow the device locale, and text after the seconds
     * is ignored. On failure it reports the error and returns the empty string.
     */
    public String parseDate(String dateIn) {
        SolreTiaLog.getInstance().writeToConsole(TAG, "parseDate "+dateIn);
        String outString = "";
        Date date;
        try {
            date = simpleDateFormat.parse(dateIn);
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            cal.setTime(date);
            String hour = "" + (cal.get(Calendar.HOUR)>0?cal.get(Calendar.HOUR):12);
            String minute = "" + (cal.get(Calendar.MINUTE) < 10 ? "0" + cal.get(Calendar.MINUTE) : cal.get(Calendar.MINUTE));

            String ampm = "" + (cal.get(Calendar.AM_PM) >0 ? "pm" : "am");
            String dayOfWeek = cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault());
            String dayOfMonth = cal.get(Calendar.DAY_OF_MONTH) + "";
            String month = cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault());
            String year = cal.get(Calendar.YEAR) +"";
            outString = hour + ":" + minute + ampm + " " + dayOfWeek + " " + dayOfMonth + " " + month + " " + year;

        } catch (Exception e) {
        	RaygunClient.Send(e);
            e.printStackTrace();
        }
        return outString;
    }

	/**
	 * Returns false when the device clock is behind the server time. Otherwise it returns true
	 * only when the device is ahead by more than TIME_SHIFT_TOLERANCE, e.g. 50000 ms ahead gives
	 * true and 30000 gives false.
	 */
	public boolean hasTimeShiftedFromServer(long serverSentTimeMillis) {
        SolreTiaLog.getInstance().writeToConsole(TAG,"parseDate " +serverSentTimeMillis);
		long localTimeMillis = System.currentTimeMillis();
		if(localTimeMillis < serverSentTimeMillis){
			return false;
		}

		return (Math.abs(System.currentTimeMillis() - serverSentTimeMillis) > TIME_SHIFT_TOLERANCE);
	}

}
