/*
 * Copies each field of the request onto the backend's wire object, serialises it with Gson and
 * starts the flavor's upload service with the JSON. The photo travels inside the JSON as Base64
 * JPEG.
 */
package com.enterprise.alcosystems.service;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Base64;

import com.enterprise.alcosystems.ALApp;
import com.enterprise.alcosystems.model.SendResultRequest;
import com.enterprise.alcosystems.service.retrofit_http.ALSendResultRequest;
import com.enterprise.alcosystems.utility.ALLogging;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;

/**
 * Turns a SendResultRequest into the JSON of ALSendResultRequest and hands it to the upload
 * service as its "request_data" extra; the service queues, posts and retries it.
 */
public class SendResultService {

    /**
     * Returns once the service is started; the upload runs in that service, so the activity gets
     * no result from this call.
     */
    public void executeSendResultRequest(SendResultRequest request, Activity activity) {
        ALSendResultRequest sendRequest = new ALSendResultRequest();
        sendRequest.MACAddress = request.getTextBluetoothAddress();
        sendRequest.PhoneNumber = request.getTextPhoneNumber();
        sendRequest.AlcoholResult = request.getFloatAlcoholResult();
        // Lat and Long go as strings: the backend's HMAC covers them as sent
        sendRequest.Lat = String.valueOf(request.getDoubleLatitude());
        sendRequest.Long = String.valueOf(request.getDoubleLongitude());
        sendRequest.Accuracy = request.getFloatAccuracy();
        // getBitmapPhoto must not return null, since encodePhoto compresses it directly.
        sendRequest.Photo = encodePhoto(request.getBitmapPhoto());
        sendRequest.UTCTimestamp = request.getTextUTCTimestamp();
        sendRequest.AppVersion = request.getTextAppVersion();
        sendRequest.IBACVersion = request.getTextIBACVersion();
        sendRequest.MobileVersion = request.getTextMobileVersion();
        sendRequest.CalibrationBlowingsLeft = request.getBlowingsLeft();
        sendRequest.CalibrationDaysLeft = request.getDaysLeft();

        String requestData = new Gson().toJson(sendRequest);
        ALLogging.d("executeSendResultRequest: " + sendRequest.MACAddress);
        // ALApp's intent targets the upload service of the flavor in use.
        Intent intent = ALApp.getInstance().getServiceIntent();
        intent.putExtra("request_data", requestData);
        activity.startService(intent);
    }

    private static String encodePhoto(Bitmap photo) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Compresses to JPEG at quality 90; NO_WRAP keeps the Base64 free of line breaks.
        photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }
}
