/*
 * Asks a pay backend for an order on a new thread and hands the answer to the WeChat SDK as a pay
 * request. The goods id and four user values are URL-encoded into a form, posted to the URL in
 * R.string.pay_server_url, and the JSON reply's six fields are copied into a PayReq, which is then
 * sent from the UI thread. Any failure on the way, whether network, parse or a missing field, is
 * logged under "gamelog" and goes no further, so the caller hears nothing back.
 */
package com.torvovo.rpgftxhm.wxapi;

import android.app.Activity;
import android.util.Log;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.torvovo.rpgftxhm.MKXPActivity;
import com.torvovo.rpgftxhm.R;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * WeChat pay: the pay backend (R.string.pay_server_url) makes an order for the goods, and its
 * answer becomes the pay request handed to WeChat. The app is registered with
 * MKXPActivity.wxAppId, so that must be set first.
 */
public class WXPay {
    /**
     * Used both to read the backend URL and to get back onto the UI thread.
     */
    private Activity mActivity;
    private IWXAPI mApi;

    public WXPay(Activity activity) {
        mActivity = activity;
        // MKXPActivity.wxAppId is read here, when the object is made, and read again for each
        // request's appId, so it must be set before construction.
        mApi = WXAPIFactory.createWXAPI(activity, MKXPActivity.wxAppId);
        mApi.registerApp(MKXPActivity.wxAppId);
    }

    /**
     * The order is asked for off the UI thread; the pay request is sent from the UI thread.
     */
    public void toWXPay(final String goodsId, final String turboAppId, final String userOpenId,
                        final String gamePackage, final String userToken) {
        // Each call starts its own thread, because the HTTP round trip must not block the UI
        // thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Encoding each value keeps an '&' or '=' inside it from splitting the form,
                    // and a null argument throws here, which lands in the catch below.
                    String form = "goodsId=" + URLEncoder.encode(goodsId, "UTF-8")
                            + "&appId=" + URLEncoder.encode(turboAppId, "UTF-8")
                            + "&openId=" + URLEncoder.encode(userOpenId, "UTF-8")
                            + "&gamePackage=" + URLEncoder.encode(gamePackage, "UTF-8")
                            + "&token=" + URLEncoder.encode(userToken, "UTF-8");
                    HttpURLConnection connection = (HttpURLConnection)
                            new URL(mActivity.getString(R.string.pay_server_url)).openConnection();
                    // Turning on output makes HttpURLConnection send a POST with the form as its
                    // body.
                    connection.setDoOutput(true);
                    OutputStream out = connection.getOutputStream();
                    out.write(form.getBytes("UTF-8"));
                    out.close();
                    // getInputStream throws on an HTTP error status, so an error reply ends in the
                    // catch rather than being parsed.
                    JsonObject order = JsonParser.parseReader(
                            new InputStreamReader(connection.getInputStream(), "UTF-8")).getAsJsonObject();
                    final PayReq request = new PayReq();
                    request.appId = MKXPActivity.wxAppId;
                    // If a key is absent, get returns null and getAsString throws, so an order
                    // missing any one of the six fields is logged and dropped.
                    request.partnerId = order.get("partnerid").getAsString();
                    request.prepayId = order.get("prepayid").getAsString();
                    request.packageValue = order.get("package").getAsString();
                    request.nonceStr = order.get("noncestr").getAsString();
                    request.timeStamp = order.get("timestamp").getAsString();
                    request.sign = order.get("sign").getAsString();
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Logs the prepay id with sendReq's boolean result, which is the only
                            // trace of whether the SDK accepted the request.
                            Log.i("gamelog", "WXPay sendReq " + request.prepayId + ": " + mApi.sendReq(request));
                        }
                    });
                } catch (Exception e) {
                    Log.e("gamelog", "WXPay order for goods " + goodsId + " failed: " + e);
                }
            }
        }).start();
    }
}
