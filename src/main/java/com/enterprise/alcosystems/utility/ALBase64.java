package com.enterprise.alcosystems.utility;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public final class ALBase64 {

    private ALBase64() {
        //Utility class, no instances
    }

    /**
     * Base64 of the UTF-8 bytes, on one line, e.g. "token" gives "dG9rZW4=".
     */
    public static String encryptBASE64(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
