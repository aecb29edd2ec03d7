/*
 * Parses the device firmware reply into shared Session fields: the version string IBAC_VERSION,
 * the flag IS_CAP2_MESSAGE_AVAILABLE and CALIBRATION_COUNT. invoke passes the message's string
 * form to convertMessage. convertMessage reads the decimals between "126 " and "127 " and lowers
 * each by one. It sets the flag from the version before deriving the count from any values that
 * follow.
 */
package com.enterprise.alcosystems.MessageUtils.Actions;

import android.util.Log;

import com.enterprise.alcosystems.MessageUtils.IBACMessage;
import com.enterprise.alcosystems.MessageUtils.interfaces.IAction;
import com.enterprise.alcosystems.Session;
import com.enterprise.alcosystems.utility.ALLogging;

import java.util.regex.Pattern;

public class GetIBACDeviceVersionAction implements IAction {
    private final static Pattern SPACE = Pattern.compile(" ");

    public GetIBACDeviceVersionAction() {
    }

    @Override
    public void invoke(IBACMessage msg) {
        convertMessage(msg.toString());
    }

    private void convertMessage(String version) {
        // When the text ends in "127 ", the added dot makes "127 ." match only that final
        // terminator.
        version = version + ".";
        final String message = version.substring(version.indexOf("126 ") + 4, version.indexOf("127 ."));
        // Single-character slices at 0, 2 and 4 assume each version value is one digit separated
        // by one space; "4 2 2" gives 3.1.1.
        String v1 = message.substring(0, 1);
        String v2 = message.substring(2, 3);
        String v3 = message.substring(4, 5);

        int major = Integer.parseInt(v1);
        int minor = Integer.parseInt(v2);
        int patch = Integer.parseInt(v3);

        major -= 1;
        minor -= 1;
        patch -= 1;

        Session.IBAC_VERSION = new StringBuilder(32).append(major).append('.').append(minor).append('.').append(patch).toString();
        //3.1.1 and greater supports new capture scheme
        if (Session.IBAC_VERSION.compareTo("3.1.1") >= 0) {
            Session.IS_CAP2_MESSAGE_AVAILABLE = true;
        } else {
            Session.IS_CAP2_MESSAGE_AVAILABLE = false;
        }

        // extract calibration count: two bytes after the version, each offset by one
        if (message.length() > 5) {
            try {
                final String[] parts = SPACE.split(message.substring(6));

                int a = Integer.parseInt(parts[0]);
                int b = Integer.parseInt(parts[1]);

                // Two 0xff values are stored as 255 without the offset; otherwise both are lowered
                // by one and combined high then low, so "2 11" gives 1 << 8 | 10 = 266.
                if ((a == 0xff) && (0xff == b)) {
                    Session.CALIBRATION_COUNT = 255;
                }
                else {
                    a -= 1;
                    b -= 1;

                    Session.CALIBRATION_COUNT = (a << 8) | b;
                }
                Log.d("IBAC", "CALIBRATION_COUNT: " + Session.CALIBRATION_COUNT);
            }
            catch (Exception e) {
                // A missing second value or a non-number ends here, giving -1 just as a reply too
                // short to hold a count does.
                ALLogging.e("Problem getting the CALIBRATION_COUNT, set to -1:\n", e);
                Session.CALIBRATION_COUNT = -1;
            }
        }
        else {
            Session.CALIBRATION_COUNT = -1;
        }
    }
}
