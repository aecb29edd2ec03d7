/*
 * Formats times as "yyyy-MM-dd HH:mm:ss" strings and converts a "/Date(millis+...)" network value
 * to that format. It also turns a duration in milliseconds into a localized time-left phrase from
 * app string resources, and reports whether the device sets its clock automatically. Each
 * formatter is built per call from the shared pattern, and the offset arithmetic uses the standard
 * and daylight offsets of the default time zone.
 */
package com.enterprise.alcosystems.utility;

import android.content.Context;

import com.enterprise.alcosystems.ALApp;
import com.enterprise.alcosystems.R;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeFormatter {

    private static final String dateStart = "/Date(";
    private static final String dateEnd = "+";
    private static final String timeFormat = "yyyy-MM-dd HH:mm:ss";

    private static final long ONE_MINUTE = 1000*60;
    private static final long ONE_HOUR = ONE_MINUTE*60;
    private static final long ONE_DAY = ONE_HOUR*24;

    public static String getUTCTime() {
        Calendar cal = Calendar.getInstance();
        int zoneOffset = cal.get(Calendar.ZONE_OFFSET);
        int dstOffset = cal.get(Calendar.DST_OFFSET);
        // Subtracting the zone and DST offsets moves the local wall clock back to UTC before
        // formatting in the default zone; at an offset of +1 hour with 1 hour of DST, 14:00 local
        // formats as 12:00.
        cal.add(Calendar.MILLISECOND, -(zoneOffset+dstOffset));
        Timestamp ts = new Timestamp(cal.getTimeInMillis());
        SimpleDateFormat sdf = new SimpleDateFormat(timeFormat);
        return sdf.format(ts);
    }

    public static String getCurrentTime(){
        Date date = new Date(System.currentTimeMillis());
        SimpleDateFormat sdf = new SimpleDateFormat(timeFormat);
        return sdf.format(date);
    }

    public static String getLocalTime(String network) {
        // Takes the digits between "/Date(" and the first "+", so "/Date(1000+0000)/" yields 1000;
        // input with no "+" after the prefix makes substring throw.
        String timeStamp = network.substring(network.indexOf(dateStart) + dateStart.length(), network.indexOf(dateEnd));
        long timeLong = Long.parseLong(timeStamp);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timeLong);
        int zoneOffset = cal.get(Calendar.ZONE_OFFSET);
        int dstOffset = cal.get(Calendar.DST_OFFSET);
        // Shifts the instant forward by the offsets in effect at that instant, and the formatter
        // then formats in the default zone as well.
        cal.add(Calendar.MILLISECOND, zoneOffset + dstOffset);
        Date date = new Date(cal.getTimeInMillis());
        SimpleDateFormat sdf = new SimpleDateFormat(timeFormat);
        return sdf.format(date);
    }


    public static String getPeriodLeft(long timePeriodLong) {
        // Days and hours are whole totals, not remainders, and only the largest nonzero unit is
        // reported: 90 minutes (5,400,000 ms) gives hours = 1 and uses the singular hour string.
        int days = (int)(timePeriodLong / ONE_DAY);
        int hours = (int)(timePeriodLong / ONE_HOUR);
        // rounded up to the next started minute
        int minutes = (int)(timePeriodLong / ONE_MINUTE + 1);
        ALApp application = ALApp.getInstance();
        if (days > 0) {
            if (days == 1) {
                return application.getString(R.string.item_time_text_day, days);
            } else {
                return application.getString(R.string.item_time_text_days, days);
            }
        } else if (hours > 0) {
            if (hours == 1) {
                return application.getString(R.string.item_time_text_hour, hours);
            } else {
                return application.getString(R.string.item_time_text_hours, hours);
            }
        } else if (minutes > 0) {
            if (minutes == 1) {
                return application.getString(R.string.item_time_text_minute, minutes);
            } else {
                return application.getString(R.string.item_time_text_minutes, minutes);
            }
        } else {
            return application.getResources().getString(R.string.place_holder);
        }
    }

    public static boolean getTimeSettingAuto(Context context){
        int AutomaticallyOnEnabled;
        // Before API 17 the AUTO_TIME setting lives in Settings.System, and from then on in
        // Settings.Global; both reads default to 1, so a missing setting counts as automatic.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR1){
            AutomaticallyOnEnabled = android.provider.Settings.System.getInt(context.getContentResolver(), android.provider.Settings.System.AUTO_TIME, 1);
        } else {
            AutomaticallyOnEnabled = android.provider.Settings.Global.getInt(context.getContentResolver(), android.provider.Settings.Global.AUTO_TIME, 1);
        }
        return (AutomaticallyOnEnabled == 1);
    }
}
