/*
 * Represents a daily allowed window as two millisecond offsets from midnight UTC and tests whether
 * the device's local wall-clock minute lies inside it. The no-arg constructor spans 00:00 to
 * 23:59, parse narrows that from a string like "08:30-17:00", and isCurrentTimeInAllowedInterval
 * compares the current minute against the stored bounds.
 */
package com.cyraria.oneapp.activity.sales.models;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class AllowedTimeIntervalConfig {
    /**
     * (82800 + 3540) * 1000 = 86340000, the same offset that parsing "23:59" in UTC produces.
     */
    private static final long MAX_TIME = (3600*23+60*59)*1000;
    private SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
    private long startTime, endTime;

    public AllowedTimeIntervalConfig() {
        formatter.setTimeZone(TimeZone.getTimeZone("UTC")); // This is important, otherwise the times get an utc shift.
        try {
            startTime = formatter.parse("00:00").getTime();
            endTime = formatter.parse("23:59").getTime();
        }
        catch (ParseException exp) {
            // impossible case
            startTime=0;
            endTime=MAX_TIME;
        }
    }

    public static AllowedTimeIntervalConfig parse(String timeInterval) throws Exception {
        AllowedTimeIntervalConfig result = new AllowedTimeIntervalConfig();
        String startTStr = "00:00", endTStr = "23:59";
        // A single part sets only the start and keeps the end at 23:59; a bare "-" splits into no
        // parts and keeps the full day; parts after the second are ignored.
        String[] timeIS = timeInterval.trim().split("[-]");
        if (timeIS.length==1) {
            startTStr = timeIS[0];
        }
        else if (timeIS.length>1){
            startTStr = timeIS[0];
            endTStr = timeIS[1];
        }

        if (startTStr.length()!=5 || endTStr.length()!=5)
            throw new Exception("Allowed Time Interval Config has malformed time item.");

        result.startTime = result.formatter.parse(startTStr).getTime();
        result.endTime = result.formatter.parse(endTStr).getTime();

        if (result.startTime>result.endTime)
            throw new Exception("Allowed Time Interval Config has malformed time (startTime > endTime) !");

        return result;
    }

    public boolean isCurrentTimeInAllowedInterval() {
        try {
            String hhMMCurrenTimeStr = new SimpleDateFormat("HH:mm").format(new Date());
            // Now is formatted in the default zone but reparsed in UTC, so local 14:05 becomes
            // 50700000 and is compared inclusively with both bounds.
            long currentTime = formatter.parse(hhMMCurrenTimeStr).getTime();
            return currentTime >= startTime && currentTime <= endTime;
        } catch (ParseException exp) {
            // impossible
            throw new RuntimeException(exp);
        }
    }
}
