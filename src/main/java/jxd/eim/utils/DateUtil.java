/*
 * Converts between Date, Calendar and text with SimpleDateFormat, using yyyy-MM-dd HH:mm:ss when
 * no pattern is given. Also derives today's midnight and a Chinese weekday label from the default
 * calendar. The text conversions build a new formatter on each call and return null for null or
 * empty input rather than throwing.
 */
package jxd.eim.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtil {
    /**
     * yyyy-MM-dd HH:mm:ss
     */
    private static final String FORMAT = "yyyy-MM-dd HH:mm:ss";

    private static final String PICDATA = "yyyyMMdd_HHmmss";

    /**
     * Format: yyyy-MM-dd HH:mm:ss:SSS
     */
    public static final String SMILLON = "yyyy-MM-dd HH:mm:ss:SSS";

    private static final SimpleDateFormat datetimeFormat = new SimpleDateFormat(FORMAT);

    private static String pointText;
    /**
     * Milliseconds in a day, 86,400,000, which still fits in an int.
     */
    private static int day = 1000*60*60*24;
    /**
     * Captured once when the class loads, not on each use.
     */
    private static Long now = new Date().getTime();
    private static Date date ;

    /**
     * Convert Calendar to String
     *
     * @param date
     *            Calendar
     * @param pattern
     *            String
     * @return String
     */
    public static String date2Str(Calendar date, String pattern) {
        if (date == null)
            return null;
        return date2Str(date.getTime(), pattern);
    }

    /**
     * Convert Date to String
     *
     * @param date
     *            Date
     * @param pattern
     *            String
     * @return String
     */
    public static String date2Str(Date date, String pattern) {
        if (date == null)
            return null;
        if (pattern == null || pattern.length() == 0)
            pattern = FORMAT;
        SimpleDateFormat dateFormat = new SimpleDateFormat(pattern);
        return dateFormat.format(date);
    }

    public static String getCurrentTime() {
        Calendar c = Calendar.getInstance();
        // Produces text in the SMILLON pattern, with a colon before the three millisecond digits,
        // for example ending in 19:56:19:042.
        return DateUtil.date2Str(c, SMILLON);
    }

    /**
     * 获取当天凌晨
     *
     * @return
     */
    public static Long getTimesmorning() {
        Calendar cal = Calendar.getInstance();
        // HOUR_OF_DAY rather than HOUR sets midnight even in the afternoon. The result is today's
        // midnight in the default time zone, in epoch milliseconds.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    /* === 获取日期是星期几 === */
    public static String getWeekOfDate(Date date) {
        String[] weekOfDays = {"周日", "周一", "周二", "周三", "周四", "周五", "周六"};
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1 indexes the array
        // that starts with Sunday. For example, Wednesday gives 4 - 1 = 3, which is 周三.
        int w = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        if (w < 0) {
            w = 0;
        }
        return weekOfDays[w];
    }

    /**
     * Convert String to Calendar
     *
     * @param date
     *            String
     * @param pattern
     *            String
     * @return Calendar
     */
    public static Calendar str2Calendar(String date, String pattern) {
        Date d = str2Date(date, pattern);
        if (d == null)
            return null;
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        return c;
    }

    /**
     * Convert String to Date
     *
     * @param date
     *            String
     * @param pattern
     *            String
     * @return Date
     */
    public static Date str2Date(String date, String pattern) {
        if (date == null || date.length() == 0)
            return null;
        if (pattern == null || pattern.length() == 0)
            pattern = FORMAT;
        SimpleDateFormat dateFormat = new SimpleDateFormat(pattern);
        Date d = null;
        try {
            // parse accepts text that only begins with a match and ignores the rest. Text that
            // does not match is printed, and null is returned.
            d = dateFormat.parse(date);
        } catch (Exception e) {
            e.printStackTrace();
            d = null;
        }
        return d;

    }
}
