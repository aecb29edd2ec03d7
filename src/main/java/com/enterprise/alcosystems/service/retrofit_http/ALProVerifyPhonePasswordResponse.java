package com.enterprise.alcosystems.service.retrofit_http;

/**
 * Answer to the phone number and password check; the HTTP status alone tells the outcome.
 */
public class ALProVerifyPhonePasswordResponse {
}
