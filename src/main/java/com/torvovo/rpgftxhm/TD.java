/*
 * Wraps the TalkingDataGA analytics SDK. initTD keeps the activity and creates a Handler.
 * setTDAppID posts the app and channel ids so that SDK init runs on that handler's thread, and
 * init then records a game-start event tagged with the current hour. onEvent sends one key/value
 * pair per event. initTD must run before setTDAppID, because mHandler is null until then.
 */
package com.torvovo.rpgftxhm;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.tendcloud.tenddata.TalkingDataGA;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.libsdl.app.JNI;

public class TD extends Activity{
    protected static final int INIT_SDK = 0;
    protected static final int ON_EVENT = 1;
    static Handler mHandler;
    static Activity m_activity;

    public static void initTD(Activity activity) {
        Log.i("gamelog", "talking data init");
        m_activity = activity;
        // The no-argument Handler binds to the looper of the thread calling initTD. MKXPActivity
        // calls it from onCreate on the main thread.
        mHandler = new Handler() {
            public void handleMessage(Message msg) {
                Log.i("gamelog", "talking data handleMessage:" +msg.what);
                switch (msg.what) {
                    case INIT_SDK:
                        String tdAppID = msg.getData().getString("tdAppID");
                        String chanelID = msg.getData().getString("chanelID");
                        Log.i("gamelog", "talking data handleMessage:" +tdAppID +"  "+chanelID);
                        TalkingDataGA.init(m_activity, tdAppID, chanelID);
                        // The game-start event is sent only after the SDK has been initialised
                        // with the received ids.
                        starGame();
                        break;
                    default:
                        break;
                }
            }
        };

        JNI.setClsRefTD();
    }


    public static void setTDAppID(String tdAppID,String channelID) {
        Log.i("gamelog", "Talking data:" + tdAppID + " 渠道号："+channelID);
        // The ids travel in a Bundle under the keys "tdAppID" and "chanelID", which handleMessage
        // must read with the same spellings.
        Message msg = new Message();
        msg.what = INIT_SDK;
        Bundle bundle=new Bundle();
        bundle.putString("tdAppID", tdAppID);
        bundle.putString("chanelID", channelID);
        msg.setData(bundle);
        mHandler.sendMessage(msg);
        return ;
    }
    public static void  starGame(){
        // The value is the two-digit hour followed by a suffix. For example, at 14:05 it starts
        // with "14".
        onEvent("启动游戏","启动时间",getNowTime()+"点");
    }
    public static void onEvent(String eventId , String key, String value) {
        Log.i("gamelog", "Talking data event: "+eventId +"  "+key +"  "+value );
        // Each call sends a map with a single entry built from key and value.
        Map<String,Object> eventData = new HashMap<String, Object>();
        eventData.put(key,value);
        TalkingDataGA.onEvent(eventId,eventData);
    }

    public static String getNowTime(){
        // "HH" gives the hour on a 24-hour clock in two digits, in the device's default time zone.
        // For example, 9:30 gives "09".
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH");
        Date now = new Date(System.currentTimeMillis());
        return simpleDateFormat.format(now);
    }
    public static String getDeviceID(){
        return TalkingDataGA.getDeviceId(m_activity);
    }
}
