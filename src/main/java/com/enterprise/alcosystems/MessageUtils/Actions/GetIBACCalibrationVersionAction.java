/*
 * Reads a calibration date from a device reply into the shared Session.CALIBRATION_DATE. invoke
 * passes the message's string form to convertMessage, which takes the space-separated decimals
 * between "126 " and "127 " as day, month and year.
 */
package com.enterprise.alcosystems.MessageUtils.Actions;

import com.enterprise.alcosystems.MessageUtils.IBACMessage;
import com.enterprise.alcosystems.MessageUtils.interfaces.IAction;
import com.enterprise.alcosystems.Session;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class GetIBACCalibrationVersionAction implements IAction {

    public GetIBACCalibrationVersionAction() {
    }

    @Override
    public void invoke(IBACMessage msg) {
        convertMessage(msg.toString());
    }

    private void convertMessage(final String version) {

        final String message = version.substring(version.indexOf("126 ") + 4, version.indexOf("127 "));
        final String[] tokens = message.split(" ");

        int day = Integer.parseInt(tokens[0]);
        int month = Integer.parseInt(tokens[1]);
        int year = Integer.parseInt(tokens[2]);

        // The device sends each value one above its real value, so all three are lowered before
        // use.
        day -= 1;
        month -= 1;
        year -= 1;

        Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        // Month is lowered a second time because Calendar months count from 0: device month 4
        // becomes 3 and then index 2, which is March, and year value 11 becomes 2000 + 10; set
        // leaves the current time of day in place.
        cal.set(2000 + year, month - 1, day);
        Session.CALIBRATION_DATE = cal;
    }
}
