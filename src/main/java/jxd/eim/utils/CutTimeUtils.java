/*
 * Turns yyyy-MM-dd HH:mm:ss text into epoch seconds by adding the date's midnight, read in the
 * default time zone, to the seconds of the time part. Also formats a second count with Chinese
 * hour, minute and second units.
 */
package jxd.eim.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class CutTimeUtils {


    /**
     * Millisecond spans, where month counts 30 days and year counts 12 such months. The locals
     * hour and minute below shadow these fields.
     */
    private static final long minute = 60 * 1000; // 1分钟
    private static final long hour = 60 * minute; // 1小时
    private static final long day = 24 * hour; // 1天
    private static final long month  = 30*24*hour;
    private static final long year = 12*30*24*hour;

    public static long time(String time) {
        time = time.substring(0, time.length());
        // The input must be at least 19 characters and end in the date and time. The last 8
        // characters give the time; for example, 19:56:19 gives 71779 seconds.
        String str = time.substring(time.length() - 8);
        long where = formatTurnSecond(str);

        String strDate = time.substring(0, time.length() - 9);
        // For a 19-character input strDate has length 10, so str1 starts at index 0 and is the
        // whole string. Parsing with yyyy-MM-dd then reads only its leading date.
        String str1 = time.substring(strDate.length() - 10);
        return where + getSecondsFromDate(str1);
    }

    /**
     * @param time String
     * @return String
     * 2012-11-15 00:00:00 转化为00:00
     */
    private static String cutOutEndTime(String time) {
        String str = time.substring(0, time.length() - 3);
        return str.substring(str.length() - 5);
    }


    /**
     * @param time String
     * @return long
     * 把19:56:19 计算成SecondsFromDay时间未秒数
     */

    private static long formatTurnSecond ( String time){

        int i = time.indexOf(":");
        int j = time.indexOf(":", i + 1);
        int hour = Integer.parseInt(time.substring(0, i));
        int minute = Integer.parseInt(time.substring(i + 1, j));
        int second = Integer.parseInt(time.substring(j + 1));
        return hour * 60 * 60 + minute * 60 + second;
    }

    /**
     * @param date String
     * @return long
     * 把日期计算成秒数
     */
    private static long getSecondsFromDate (String date){
        // Null, blank or unparsable dates all give 0, and time then returns just the time-of-day
        // seconds.
        if (date == null || date.trim().equals("")) return 0L;

        SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd");

        long timeStamp = 0;
        try {
            timeStamp = s.parse(date).getTime() / 1000;

        } catch (ParseException e) {
            e.printStackTrace();
        }
        return timeStamp;
    }

    /**
     * 计算时分秒
     * s 秒数
     * @return String
     */
    public static String formatSecondToHour(long s) {
        long hour = s / 3600;
        long minute = (s%3600) / 60;
        long second = s % 60;
        StringBuilder resultBuilder = new StringBuilder();
        if (hour != 0) {
            resultBuilder.append(hour).append("小时");
        }
        if (minute != 0) {
            resultBuilder.append(minute).append("分");
        }
        if (second != 0) {
            resultBuilder.append(second).append("秒");
        }
        // A zero count prints 1秒 rather than an empty string. For example, 3725 gives 1小时2分5秒 and
        // 3600 gives 1小时.
        if (hour == 0 && minute == 0 && second == 0) {
            resultBuilder.append("1秒");
        }
        return resultBuilder.toString();
    }
}
