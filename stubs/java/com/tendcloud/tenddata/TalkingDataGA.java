package com.tendcloud.tenddata;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the TalkingData game analytics SDK, which no registry serves. It keeps what init is
 * given and writes each event to the log instead of sending it; the device id is made once on the
 * device and kept.
 */
public class TalkingDataGA {
    static Context sContext;
    static String sAppId;
    static String sChannelId;

    public static void init(Context context, String appId, String channelId) {
        sContext = context;
        sAppId = appId;
        sChannelId = channelId;
        Log.i("TalkingDataGA", "init appId=" + appId + " channel=" + channelId);
    }

    public static void onEvent(String eventId, Map<String, Object> eventData) {
        Log.i("TalkingDataGA", "event " + eventId + " " + eventData + " appId=" + sAppId);
    }

    public static String getDeviceId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("TalkingDataGA", Context.MODE_PRIVATE);
        String id = prefs.getString("deviceId", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("deviceId", id).apply();
        }
        return id;
    }
}
