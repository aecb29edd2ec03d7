/*
 * Unit checks of three parts that work on raw data without any screen: the HMAC check of the
 * backend's answer, the recognition of device reply frames by their leading characters, and the
 * parsing and matching of result frames.
 */
package com.enterprise.alcosystems;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.enterprise.alcosystems.MessageUtils.IBACMessage;
import com.enterprise.alcosystems.MessageUtils.Messages;
import com.enterprise.alcosystems.MessageUtils.SuccessRule;
import com.enterprise.alcosystems.openAndroid.dataprocessing.IbacResponseV1_5;
import com.enterprise.alcosystems.service.https.HttpsHmac;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * Computes the expected code with the JDK's Base64, whose basic encoder writes one unbroken
     * line as Base64.NO_WRAP does, so the two strings compare directly.
     */
    private static String hmac(String key, String data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return java.util.Base64.getEncoder().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void onlyTheHmacOfTheDataUnderTheKeyIsAccepted() throws Exception {
        // The signed data is the MAC address, latitude and longitude joined without separators:
        // "00:80:25:12:34:56" + "59.91" + "10.75".
        String data = "00:80:25:12:34:5659.9110.75";
        assertTrue(HttpsHmac.checkIncommingData("YOUR_HMAC_KEY", data, hmac("YOUR_HMAC_KEY", data)));
        // A different key, one extra character of data or a null code each make the check fail.
        assertFalse(HttpsHmac.checkIncommingData("YOUR_HMAC_KEY", data, hmac("ANOTHER_KEY", data)));
        assertFalse(HttpsHmac.checkIncommingData("YOUR_HMAC_KEY", data + "0", hmac("YOUR_HMAC_KEY", data)));
        assertFalse(HttpsHmac.checkIncommingData("YOUR_HMAC_KEY", data, null));
    }

    @Test
    public void deviceRepliesAreToldApartByTheirFirstCharacters() {
        assertEquals(IbacResponseV1_5.RESPONSE_GET_FLOW, IbacResponseV1_5.getEnum("G00150"));
        assertEquals(IbacResponseV1_5.RESPONSE_GET_ALCOHOL, IbacResponseV1_5.getEnum("G10400"));
        // Only the leading characters decide the type: whatever UTF-8 decoding makes of the nine
        // bytes after 'M','1', the string still begins with "M1".
        byte[] measuring = {'M', '1', 0, 0x13, (byte) 0x88, 0, 0x03, (byte) 0xE8, 0, 0, (byte) 0xFA};
        assertEquals(IbacResponseV1_5.RESPONSE_MEASURING, IbacResponseV1_5.getEnum(new String(measuring, StandardCharsets.UTF_8)));
        // "E1" matches no code and null is accepted as input; both give RESPONSE_UNKNOWN.
        assertEquals(IbacResponseV1_5.RESPONSE_UNKNOWN, IbacResponseV1_5.getEnum("E1"));
        assertEquals(IbacResponseV1_5.RESPONSE_UNKNOWN, IbacResponseV1_5.getEnum(null));
    }

    @Test
    public void resultFramesParseOnlyWhenWellFormed() {
        // A well-formed result frame parses to 0.152; the same frame ending in 0x7e instead of
        // 0x7f, or carrying code byte 0x71, gives -1.
        assertEquals(0.152f, SuccessRule.parseValue(new IBACMessage(0x7e, 0x61, 0x04, 1, 2, 6, 3, 0x7f)), 1e-6f);
        assertEquals(-1f, SuccessRule.parseValue(new IBACMessage(0x7e, 0x61, 0x04, 1, 2, 6, 3, 0x7e)), 0f);
        assertEquals(-1f, SuccessRule.parseValue(new IBACMessage(0x7e, 0x71, 0x04, 1, 1, 1, 1, 0x7f)), 0f);
        // the error frames are told apart by their code byte
        assertTrue(Messages.ResponseTestResultBlowWasTooShortOrWeak.equals(new IBACMessage(0x7e, 0x71, 0x04, 1, 1, 1, 1, 0x7f)));
        assertFalse(Messages.ResponseTestResultBlowWasTooShortOrWeak.equals(new IBACMessage(0x7e, 0x71, 0x04, 2, 2, 2, 2, 0x7f)));
        // a pattern matches whole frames only
        assertFalse(Messages.ResponseStopBlowing.equals(new IBACMessage(0x7e, 0x41, 0x7f, 0x7f)));
    }
}
