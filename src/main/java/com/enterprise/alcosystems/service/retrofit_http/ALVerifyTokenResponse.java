package com.enterprise.alcosystems.service.retrofit_http;

/**
 * Answer to the company token check; the HTTP status alone tells the outcome.
 */
public class ALVerifyTokenResponse {
}
