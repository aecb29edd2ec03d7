/*
 * Plain request body of two public string fields, a phone number and a password, filled in by the
 * caller before sending.
 */
package com.enterprise.alcosystems.service.retrofit_http;

public class ALSendPhonePasswordRequest {
    public String phoneNumber;
    public String password;
}
