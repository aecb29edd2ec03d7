/*
 * Holds session-wide static state and helpers for device calibration and LED colors. The
 * calibration helpers measure the days elapsed since Session.CALIBRATION_DATE and the blowings
 * used against a limit of 360. getCalibrationDaysLeft also sets the shared warning flag as a side
 * effect. getColorString turns an Android color int into a LedLightCode name.
 */
package com.enterprise.alcosystems.utility;

import android.graphics.Color;

import com.enterprise.alcosystems.Session;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public final class SessionUtils {

    private SessionUtils() {
        //Private constructor
    }

    public static final int COLOR_IDX_MIN = 1;
    public static final int COLOR_IDX_MAX = 4;

    /**
     * Only getCalibrationDaysLeft updates this flag, so it is current only after that method has
     * run.
     */
    public static boolean IS_SHOW_CALIBRATION_DAYS_WARNING = false;
    public static LedLightCode SESSION_LED =  LedLightCode.UNVALID;
    public static Map<String, Integer> colorMap = new HashMap<>();
    static {
       colorMap.put("UNVALID", Color.BLACK);
       colorMap.put("RED", Color.RED);
       colorMap.put("GREEN", Color.GREEN);
       colorMap.put("BLUE", Color.BLUE);
       colorMap.put("PINK", Color.rgb(255, 20, 147));
       colorMap.put("YELLOW",  Color.YELLOW);
    }

    public enum LedLightCode {
        UNVALID, RED, GREEN, BLUE, PINK, YELLOW;
    }

    public static int getCalibrationDaysLeft() {
        int daysLeft;
        int numDaysSince = getCalibrationDaysSince();
        // past the maximum interval no days are left, otherwise count against the recommended 360 days
        if (numDaysSince > 360
                && numDaysSince >= 2190) {
            daysLeft = 0;
            IS_SHOW_CALIBRATION_DAYS_WARNING = false;
        } else {
            // For example, 350 elapsed days leaves 10 and turns the warning on; from 361 to 2189
            // days the result is negative, and the warning stays on.
            daysLeft = 360 - numDaysSince;
            if (daysLeft < 20) {
                IS_SHOW_CALIBRATION_DAYS_WARNING = true;
            } else {
                IS_SHOW_CALIBRATION_DAYS_WARNING = false;
            }
        }
        return daysLeft;
    }

    public static int getCalibrationDaysSince() {
        Calendar currentDate = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        long diff = currentDate.getTimeInMillis() - Session.CALIBRATION_DATE.getTimeInMillis();
        // Integer division by 86,400,000 ms drops partial days, so 1.9 elapsed days count as 1.
        return (int) (diff / (1000 * 60 * 60 * 24));
    }

    public static int getCalibrationBlowingsLeft() {
        // Goes negative once Session.CALIBRATION_COUNT exceeds 360.
        return 360 - Session.CALIBRATION_COUNT;
    }

    public static String getColorString(int color) {
        String colorString;
        switch (color) {
            case Color.RED:
                colorString = LedLightCode.RED.name();
                break;
            case Color.GREEN:
                colorString = LedLightCode.GREEN.name();
                break;
            case Color.BLUE:
                colorString = LedLightCode.BLUE.name();
                break;
            // Color.MAGENTA is reported as PINK, while colorMap stores PINK as rgb(255, 20, 147);
            // that value falls to UNVALID here, so looking up a name and matching the color back
            // does not return the same int for PINK.
            case Color.MAGENTA:
                colorString = LedLightCode.PINK.name();
                break;
            case Color.YELLOW:
                colorString = LedLightCode.YELLOW.name();
                break;
            default:
                colorString = LedLightCode.UNVALID.name();
                break;
        }
        return colorString;
    }
}
