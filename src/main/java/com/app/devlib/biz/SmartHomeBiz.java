/*
 * Sends one device property change to the app server as a JSON POST body; the answer reaches the
 * callback on the main thread as a code and message only.
 */
package com.app.devlib.biz;

import android.content.Context;

import com.app.devlib.util.retrofit.ApiRequest;

import java.util.LinkedHashMap;
import java.util.Map;

public class SmartHomeBiz {

    /** POST device/property; jsonValue is the property's new value as JSON text. */
    public static void setDeviceProperty(Context context, String boxDeviceNo, String deviceId, String propertyId,
            String jsonValue, ResultCallback callback) {
        // A LinkedHashMap keeps the keys in insertion order in the serialized body.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("boxDeviceNo", boxDeviceNo);
        body.put("deviceId", deviceId);
        body.put("propertyId", propertyId);
        body.put("value", jsonValue);
        ApiRequest api = ApiRequest.getInstace();
        // A null dataType means no data is parsed, so the callback's obj is always null here.
        api.enqueue(api.getService().setDeviceProperty(body), null, callback);
    }
}
