/*
 * Stands for the device's clock frame. As a template, it equals any IBACMessage whose raw form has
 * ten values, opening with 0x7e and closing with 0x7f. Its own raw form is rebuilt on each call
 * from the current GMT time plus a randomly picked LED index.
 */
package com.enterprise.alcosystems.MessageUtils;

import android.util.Log;

import com.enterprise.alcosystems.utility.SessionUtils;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class UTCMessage extends IBACMessage {
    public boolean equals(Object obj) {
        if (!(obj instanceof IBACMessage)) {
            return false;
        }

        IBACMessage m = (IBACMessage) obj;
        int raw[] = m.getRawMessage();
        if (raw.length != 10) {
            return false;
        }

        if (raw[0] != 0x7e) {
            return false;
        }

        if (raw[raw.length - 1] != 0x7f) {
            return false;
        }

        return true;
    }

    @Override
    public int[] getRawMessage() {

        GregorianCalendar cal;
        // If building a GMT calendar throws, the error is logged and a UTC calendar is used
        // instead.
        try {
            cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        }catch (Exception e) {
            Log.e("UTCMessage", e.toString());
            cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        }
        // Yields COLOR_IDX_MIN to COLOR_IDX_MAX, 1 to 4. Each call also overwrites the global
        // SESSION_LED, and LedLightCode needs at least five constants for this index.
        int led = (int)(Math.random() * (SessionUtils.COLOR_IDX_MAX - SessionUtils.COLOR_IDX_MIN + 1)) + SessionUtils.COLOR_IDX_MIN;
        SessionUtils.SESSION_LED = SessionUtils.LedLightCode.values()[led];

        // After 0x7e and two 0x01 values come hour (0-23), minute, day of month, month 1-12
        // (Calendar counts from 0), year minus 2000 and the LED index, then 0x7f: ten values, the
        // length equals requires.
        int raw[] =   new int[]{
                0x7e,
                0x01,
                0x01,
                cal.get(Calendar.HOUR_OF_DAY),
                cal.get(Calendar.MINUTE),
                cal.get(Calendar.DATE),
                cal.get(Calendar.MONTH) + 1,
                cal.get(Calendar.YEAR) - 2000,
                led,
                0x7f
        };

        return raw;
    }
}
