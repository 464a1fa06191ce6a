/*
 * Drives MKXPActivity through Robolectric, checking each overlay, the login and code flow, both
 * pay paths and analytics through views, logs, dialogs and started intents. Main-looper work runs
 * only when idle() is called, so every action that posts to the UI thread is followed by it.
 * Static state in LoginView and PayView is reset around each test. The WeChat test runs a local
 * PayServer on the port from R.string.pay_server_url and checks both the form it receives and the
 * intent the SDK starts.
 */
package com.torvovo.rpgftxhm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.app.JNI;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

import payserver.PayServer;

/** Each feature through MKXPActivity as the app joins it, with the engine's stand-in behind JNI. */
@RunWith(RobolectricTestRunner.class)
public class MKXPActivityTest {
    static final String PHONE = "12345678901";
    MKXPActivity activity;

    @Before
    public void launch() {
        // The countdown is static, so it is reset before the activity is built, and a value left
        // by an earlier test cannot leak into this one.
        LoginView.second = -1;
        activity = Robolectric.setupActivity(MKXPActivity.class);
    }

    @After
    public void stopCountdown() {
        // Cancels any countdown task still scheduled, so it cannot tick during a later test.
        LoginView.stopTimer();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    View view(int id) {
        return activity.findViewById(id);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    void click(int id) {
        // PayView's static click time is zeroed before every click, so a time kept from an earlier
        // click has no effect on this one.
        ReflectionHelpers.setStaticField(PayView.class, "lastClickTime", 0L);
        view(id).performClick();
        idle();
    }

    void type(String phone, String code) {
        ((TextView) view(R.id.phone_text)).setText(phone);
        ((TextView) view(R.id.code_text)).setText(code);
    }

    void assertNotice(String title, String message) {
        assertEquals(View.VISIBLE, MKXPActivity.mAbnormalView.getVisibility());
        assertEquals(title, text(R.id.abnormal_title));
        assertEquals(message, text(R.id.abnormal_message));
    }

    static long logCount(String tag, String msg) {
        // Counts exact matches, which lets a test require one engine call per action; for example,
        // two code requests give a count of 2.
        return ShadowLog.getLogsForTag(tag).stream().filter(item -> item.msg.equals(msg)).count();
    }

    /**
     * Registers a package with one signature, so that code looking it up through the package
     * manager finds it installed.
     */
    void install(String packageName, Signature signature) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.signatures = new Signature[] {signature};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.metaData = new Bundle(); // WeChat names its pay entry here
        info.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "PayEntry");
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    void showPayView() {
        // Goods 42 and price 6: the 42 comes back as productID and goodsId in the pay tests, and
        // the 6 appears in the price text.
        MKXPActivity.showPayView(42, 6);
        idle();
    }

    @Test
    public void startAddsHiddenOverlaysAndJoinsEngineAndTalkingData() {
        // The content view's first child is the layout SDLActivity sets; the five overlays sit in
        // it, all hidden, with the waiting view last at index 4.
        ViewGroup layout = (ViewGroup) ((ViewGroup) view(android.R.id.content)).getChildAt(0);
        assertEquals(5, layout.getChildCount());
        for (int i = 0; i < 5; i++) {
            assertEquals(View.GONE, layout.getChildAt(i).getVisibility());
        }
        assertTrue(layout.getChildAt(4) instanceof WaitingNetworkView);
        assertEquals(activity, TD.m_activity);
        // the engine read its settings from the file at getConfPath()
        assertEquals("com.torvovo.rpgftxhm", JNI.getGamePackage());
        assertEquals(1, logCount("engine", "settings read from stubs" + MKXPActivity.getConfPath()));
    }

    @Test
    public void loginScreenShowsAndHidingStopsCountdown() {
        MKXPActivity.showLoginView();
        idle();
        assertEquals(View.VISIBLE, MKXPActivity.mLoginView.getVisibility());
        type(PHONE, "");
        click(R.id.code_button);
        // A valid phone starts the countdown timer; hiding the view must clear it, and showing the
        // view again must restart it.
        assertNotNull(LoginView.mTimer);
        MKXPActivity.hideLoginView();
        idle();
        assertEquals(View.GONE, MKXPActivity.mLoginView.getVisibility());
        assertNull(LoginView.mTimer);
        MKXPActivity.showLoginView(); // showing it again resumes the countdown, so it can run out
        idle();
        assertNotNull(LoginView.mTimer);
    }

    @Test
    public void tapOutsideFieldsClosesKeyboard() {
        MKXPActivity.showLoginView();
        idle();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view(R.id.phone_text), 0);
        click(R.id.traceroute_rootview);
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }

    @Test
    public void getCode() {
        // Ten digits are rejected before any countdown starts, so second stays at -1; eleven
        // digits set it to 60 and reach the engine once.
        type("1234567890", "");
        click(R.id.code_button);
        assertNotice("获取验证码失败", "手机号长度不正确");
        assertEquals(-1, LoginView.second);

        type(PHONE, "");
        click(R.id.code_button);
        assertNotice("获取验证码", "获取验证码成功");
        assertEquals(60, LoginView.second);
        assertEquals(1, logCount("engine", "verify code asked for " + PHONE));
    }

    @Test
    public void secondCodeAfterCountdownStartsAnother() {
        type(PHONE, "");
        click(R.id.code_button);
        // A value below zero with the task still scheduled simulates a finished countdown; a
        // second request must restart it at 60 and ask the engine again.
        LoginView.second = -2; // the countdown has run out while its task is still scheduled
        click(R.id.code_button);
        assertEquals(60, LoginView.second);
        assertEquals(2, logCount("engine", "verify code asked for " + PHONE));
    }

    @Test
    public void logIn() {
        MKXPActivity.showLoginView();
        // An empty phone shows no notice at all, three digits show the length error without
        // logging in, and eleven digits log in as that phone and hide the view.
        type("", "1234");
        click(R.id.login_button);
        assertEquals(View.GONE, MKXPActivity.mAbnormalView.getVisibility());

        type("123", "1234");
        click(R.id.login_button);
        assertNotice("登录失败", "手机号长度不正确");
        assertEquals("", JNI.getUserName());

        type(PHONE, "1234");
        click(R.id.login_button);
        assertEquals(PHONE, JNI.getUserName());
        assertFalse(JNI.getUserToken().isEmpty());
        assertEquals(View.GONE, MKXPActivity.mLoginView.getVisibility());
    }

    @Test
    public void payScreenShowsPriceAndHides() {
        showPayView();
        assertEquals(View.VISIBLE, MKXPActivity.mPayView.getVisibility());
        assertEquals("充值6元就可以解锁所有关卡", text(R.id.textView6));
        MKXPActivity.hidePayView();
        idle();
        assertEquals(View.GONE, MKXPActivity.mPayView.getVisibility());
    }

    @Test
    public void turboPay() {
        showPayView();
        click(R.id.imageButton);
        // With no pay client installed, a dialog appears whose positive button opens the download
        // page.
        AlertDialog install = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("您还没有安装多宝客户端", shadowOf(install).getTitle().toString());
        install.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Uri.parse("https://www.tgamebox.cn/"), shadowOf(activity).getNextStartedActivity().getData());

        // Once the client is installed, paying without a login fails with an error dialog; after
        // login, the pay intent goes out with request code 22, carrying the signed SEND_DATA and
        // the phone as account name.
        install("com.tgamebox.v2", new Signature("00"));
        click(R.id.imageButton);
        AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("获取数据失败", shadowOf(failed).getTitle().toString());
        assertEquals("userName is null", shadowOf(failed).getMessage().toString());

        type(PHONE, "1234");
        click(R.id.login_button);
        click(R.id.imageButton);
        ShadowActivity.IntentForResult pay = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(22, pay.requestCode);
        assertEquals("com.tgamebox.v2", pay.intent.getPackage());
        Uri uri = pay.intent.getData();
        assertEquals("tongren", uri.getScheme());
        String sendData = "{\"count\":\"1\",\"productID\":\"42\"}";
        assertEquals(sendData, uri.getQueryParameter("SEND_DATA"));
        assertEquals(JNI.getSign(sendData), uri.getQueryParameter("TURBO_SIGN"));
        assertEquals(PHONE, uri.getQueryParameter("PAY_ACCOUNT_NAME"));
    }

    @Test
    public void payResult() {
        showPayView();
        // A result for request 22 with PAY_CODE 0 shows the client's message and leaves the pay
        // view open; PAY_CODE 1 shows success and closes it.
        activity.onActivityResult(22, Activity.RESULT_OK, new Intent().putExtra("PAY_CODE", 0).putExtra("PAY_MESSAGE", "余额不足"));
        idle();
        assertNotice("支付结果", "余额不足");
        assertEquals(View.VISIBLE, MKXPActivity.mPayView.getVisibility());

        activity.onActivityResult(22, Activity.RESULT_OK, new Intent().putExtra("PAY_CODE", 1));
        idle();
        assertNotice("支付结果", "支付成功");
        assertEquals(View.GONE, MKXPActivity.mPayView.getVisibility());
    }

    @Test
    public void weChatButtonShowsNotice() {
        showPayView();
        click(R.id.imageButton2);
        assertNotice("微信支付", "抱歉，此功能暂时不能使用！");
    }

    @Test
    public void weChatPayCommandOrdersAndSendsPayRequest() throws Exception {
        String url = activity.getString(R.string.pay_server_url);
        // The server takes its port from the same URL string WXPay posts to, so the order reaches
        // it.
        PayServer server = new PayServer(Uri.parse(url).getPort());
        try {
            // The signature is read from the SDK class itself, so the SDK accepts the installed
            // package as its pay app.
            install("com.tencent.mm", new Signature((String) ReflectionHelpers.getStaticField(
                    Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm"), "WX_APP_SIGNATURE")));
            type(PHONE, "1234");
            click(R.id.login_button);
            showPayView();
            activity.sendCommandMessage(MKXPActivity.COMMAND_BUTTON_CLICK_WX_PAY, "");
            idle();
            Intent sent = null;
            // The order runs on WXPay's own thread, so the test polls up to 100 times, 50 ms apart
            // (about 5 s), idling each time so the UI-thread sendReq can run.
            for (int i = 0; i < 100 && sent == null; i++) {
                Thread.sleep(50);
                idle();
                sent = shadowOf(activity.getApplication()).getNextStartedActivity();
            }
            // Each form field the server received must equal the value JNI reports, and the
            // started intent must carry the server's own prepay id and signature.
            Map<String, String> order = server.requests.get(0);
            assertEquals("42", order.get("goodsId"));
            assertEquals(JNI.getTurboAppID(), order.get("appId"));
            assertEquals(JNI.getUserOpenID(), order.get("openId"));
            assertEquals(JNI.getGamePackage(), order.get("gamePackage"));
            assertEquals(JNI.getUserToken(), order.get("token"));
            assertEquals(JNI.getWXAppID(), MKXPActivity.wxAppId);
            assertEquals("com.tencent.mm", sent.getComponent().getPackageName());
            assertEquals(MKXPActivity.wxAppId, sent.getStringExtra("_wxapi_payreq_appid"));
            assertEquals(server.orders.get(0).get("prepayid").getAsString(), sent.getStringExtra("_wxapi_payreq_prepayid"));
            assertEquals(server.orders.get(0).get("sign").getAsString(), sent.getStringExtra("_wxapi_payreq_sign"));
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop();
        }
    }

    @Test
    public void noticeErrorAndWaitingOverlays() {
        // Each overlay must show with its text and then hide again, the notice through its OK
        // button and the waiting view through its hide call.
        MKXPActivity.showAbnormalView("标题", "内容");
        idle();
        assertNotice("标题", "内容");
        click(R.id.abnormal_ok);
        assertEquals(View.GONE, MKXPActivity.mAbnormalView.getVisibility());

        MKXPActivity.showErrorView("出错了");
        idle();
        assertEquals(View.VISIBLE, MKXPActivity.mErrorView.getVisibility());
        assertEquals("出错了", text(R.id.textView3));

        MKXPActivity.showWaitingNetworkView();
        idle();
        assertEquals(View.VISIBLE, MKXPActivity.mWaitingNetworkView.getVisibility());
        MKXPActivity.hideWaitingNetworkView();
        idle();
        assertEquals(View.GONE, MKXPActivity.mWaitingNetworkView.getVisibility());
    }

    @Test
    public void talkingDataStartsAndSendsLaunchEvent() {
        // The app id and channel reach TalkingDataGA's init exactly once, a launch event follows,
        // and a device id is available.
        TD.setTDAppID("td-app", "channel");
        idle();
        assertEquals(1, logCount("TalkingDataGA", "init appId=td-app channel=channel"));
        assertTrue(ShadowLog.getLogsForTag("TalkingDataGA").stream().anyMatch(item -> item.msg.startsWith("event 启动游戏")));
        assertFalse(TD.getDeviceID().isEmpty());
    }
}
