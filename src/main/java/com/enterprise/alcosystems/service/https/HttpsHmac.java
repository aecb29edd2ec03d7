package com.enterprise.alcosystems.service.https;

import android.util.Base64;

import com.enterprise.alcosystems.utility.ALLogging;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The backend proves it stored a result by answering with the Base64 HmacSHA256 of the result's
 * MAC address, latitude and longitude under the shared key.
 */
public final class HttpsHmac {

    private static final String ALGORITHM = "HmacSHA256";

    private HttpsHmac() {
        //Utility class, no instances
    }

    /**
     * True only when code is the HMAC of data under key; a missing code is never valid.
     */
    public static boolean checkIncommingData(String key, String data, String code) {
        if (code == null) {
            return false;
        }
        try {
            Mac mac = Mac.getInstance(ALGORITHM);
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), ALGORITHM));
            String expected = Base64.encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
            return MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8), code.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            ALLogging.e("checkIncommingData Exception:\n", e);
            return false;
        }
    }
}
