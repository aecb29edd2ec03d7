/*
 * A rule for success-result frames whose length varies with the measured value. Matching checks
 * only the frame's shape and ignores both the processor's state and the stored message. parseValue
 * turns the value bytes into a number.
 */
package com.enterprise.alcosystems.MessageUtils;

import com.enterprise.alcosystems.MessageUtils.interfaces.IAction;

// success message example: 7e 61 04 3C 30 31 32 7f 6d 7f
// the rule matches the varying digits of the alcohol concentration value
public class SuccessRule extends Rule {

    public SuccessRule(final MessageProcessorStates fromState, final IBACMessage ifMessage, final MessageProcessorStates thenGoToState, final IAction executeAction, final IBACMessage responseMessage) {
        super(fromState, ifMessage, thenGoToState, executeAction, responseMessage);
    }

    @Override
    public boolean isMatch(final MessageProcessor processor, final IBACMessage msg) {
        return checkRawMessage(msg.getRawMessage());
    }

    private static boolean checkRawMessage(final int[] rawMessage) {
        // Checks, in order: more than five values, then 0x7e and 0x61, then a 0x7f both right
        // after the length-counted value bytes and at the very end; in the example the length 4
        // puts 0x7f at index 7.
        if (rawMessage.length <= 5) {
            return false;
        }
        if (rawMessage[0] != 0x7e) {
            return false;
        }
        if (rawMessage[1] != 0x61) {
            return false;
        }
        int length = rawMessage[2];
        int index = 3 + length;
        if (index >= rawMessage.length) {
            return false;
        }
        if (rawMessage[index] != 0x7f) {
            return false;
        }
        if (rawMessage[rawMessage.length - 1] != 0x7f) {
            return false;
        }
        return true;
    }

    public static float parseValue(IBACMessage msg) {
        float result = -1f;

        int rawMessage[] = msg.getRawMessage();
        if (checkRawMessage(rawMessage)) {
            int length = rawMessage[2];
            final StringBuilder sb = new StringBuilder(256);
            for (int i = 0; i < length; i++) {
                // Each value byte is lowered by one and appended in decimal, so bytes 1 2 6 1 give
                // "0150" and 0.15 after dividing by 1000; a zero length leaves an empty string
                // that fails to parse, returning -1 as for a non-matching frame.
                int value = rawMessage[i + 3] - 1;
                sb.append(value);
            }
            try {
                result = Float.parseFloat(sb.toString()) / 1000f;
            } catch (NumberFormatException ex) {
                //do nothing
            }
        }

        return result;
    }
}
