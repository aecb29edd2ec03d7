package com.enterprise.alcosystems.service.retrofit_http;

/**
 * ResponseCode is the backend's HMAC of the stored result, checked with HttpsHmac.
 */
public class ALSendResultResponse {
    private String ResponseCode;

    public String getResponseCode() {
        return ResponseCode;
    }
}
