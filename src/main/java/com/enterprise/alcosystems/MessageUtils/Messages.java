/*
 * Holds the fixed device frames that rules compare against. Each IBACMessage wraps an int array,
 * and most of them open with 0x7e and close with 0x7f. The last four also carry a string resource
 * for text shown to the user. The constants are shared static instances, so every rule that names
 * one refers to the same object.
 */
package com.enterprise.alcosystems.MessageUtils;

import com.enterprise.alcosystems.R;

public class Messages {

    // placeholder for a variable-length part of a sequence
    public static final int SequenceUnknownLength = -1;

    /**
     * RequestAccFirmware and DateAccMessage hold identical frames, so a comparison by content
     * alone cannot tell them apart.
     */
    public final static IBACMessage RequestAccFirmware = new IBACMessage(new int[]{0x7e, SequenceUnknownLength, 0x7f});
    public final static IBACMessage ResponseTestResultSuccess = new IBACMessage(new int[]{0x7e, 0x61, SequenceUnknownLength, 0x7f});
    public final static IBACMessage DateAccMessage = new IBACMessage(new int[]{0x7e, SequenceUnknownLength, 0x7f});
    /**
     * RequestTestMode and RequestCalibration have no 0x7f closing byte.
     */
    public final static IBACMessage RequestTestMode = new IBACMessage(new int[]{0x7e,0x7e});
    public final static IBACMessage RequestHeating = new IBACMessage(new int[]{0x7e, 0x43, 0x4F, 0x4C, 0x44, 0x7F});
    public final static IBACMessage RequestCalibration = new IBACMessage(new int[]{0x7e, 0x43});
    public final static IBACMessage ResponsePleaseWait = new IBACMessage(new int[]{0x7e, 0x51, 0x7f});
    public final static IBACMessage ResponseReady = new IBACMessage(new int[]{0x7e, 0x21, 0x7f});
    public final static IBACMessage ResponseTestInProgress = new IBACMessage(new int[]{0x7e, 0x31, 0x7f});
    public final static IBACMessage PhotoCapture = new IBACMessage(new int[]{0x7e, 0x43, 0x41, 0x50, 0x7f});
    public final static IBACMessage PhotoCapture2 = new IBACMessage(new int[]{0x7e, 0x43, 0x41, 0x50, 0x32, 0x7f});
    public final static IBACMessage DefaultAccMessage = new IBACMessage(new int[]{0x7e, 0x7f});
    /**
     * Four zero values with no frame markers at all.
     */
    public final static IBACMessage ConnectionInterrupted = new IBACMessage(new int[]{0x0, 0x0,0x0, 0x0});
    /**
     * Unlike the array-backed frames, its raw bytes are rebuilt from the current time on each
     * read, and it equals any ten-value frame that opens with 0x7e and closes with 0x7f.
     */
    public final static IBACMessage CurrentDateMsg = new UTCMessage();
    public final static IBACMessage ResponseStopBlowing = new IBACMessage(new ResourceWrapper(R.string.stop_blowing), new int[]{0x7e, 0x41, 0x7f});
    /**
     * The three 0x71 error frames share length byte 0x04 and differ only in the repeated code 1, 2
     * or 3.
     */
    public final static IBACMessage ResponseTestResultBlowWasTooShortOrWeak = new IBACMessage(new ResourceWrapper(R.string.stopped_blowing_too_early), new int[]{0x7e, 0x71, 0x04, 0x01, 0x01, 0x01, 0x01, 0x7f});
    public final static IBACMessage ResponseTestResultBlowWasTooLongOrStrong = new IBACMessage(new ResourceWrapper(R.string.blew_too_strong), new int[]{0x7e, 0x71, 0x04, 0x02, 0x02, 0x02, 0x02, 0x7f});
    public final static IBACMessage ResponseAlcoholConcentrationOutOfBounds = new IBACMessage(new ResourceWrapper(R.string.value_outside_bounds), new int[]{0x7e, 0x71, 0x04, 0x03, 0x03, 0x03, 0x03, 0x7f});
}
