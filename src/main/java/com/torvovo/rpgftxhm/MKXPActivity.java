/*
 * Hosts the SDL game activity and lays five overlay views (login, pay, error, abnormal,
 * waiting-network) onto its layout in onCreate. Static show/hide methods store their arguments in
 * static fields and post a command number through sendCommandMessage. MKXPHandler later reads
 * those fields and drives the matching view on the main thread. Paying either opens an external
 * payment app through a custom-scheme URI, whose reply arrives in onActivityResult, or hands off
 * to WXPay. Because the argument fields are shared, a second call of the same kind made before the
 * handler runs overwrites the first call's values.
 */
package com.torvovo.rpgftxhm;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.torvovo.rpgftxhm.wxapi.WXPay;
import com.google.gson.JsonObject;

import org.libsdl.app.JNI;
import org.libsdl.app.SDLActivity;

public class MKXPActivity extends SDLActivity {

    /**
     * Set in onCreate. Every static show/hide method dereferences it, so none may run before
     * onCreate.
     */
    public static MKXPActivity mActivity;
    /**
     * These fields carry arguments from the static methods to MKXPHandler, which reads them only
     * when the message is handled.
     */
    static String mErrorText;
    static String mAbnormalTitleString;
    static String mAbnormalErrorString;
    protected static abnormalView mAbnormalView;
    protected static ErrorView mErrorView;
    protected static LoginView mLoginView;
    protected static PayView mPayView;
    protected static WaitingNetworkView mWaitingNetworkView;
    /**
     * Created while the activity is constructed, on the main thread, so its messages run on the
     * main looper where the views may be changed.
     */
    Handler mkxpHandler=new MKXPHandler();
    /**
     * Product and price from the last showPayView. They are read by the pay view, by
     * openTurboPhone when building the request, and by the WXPay branch.
     */
    static int mShowPayViewProductID;
    static int mShowPayViewPrice;
    public static String wxAppId;
    /**
     * Request code for the payment app. onActivityResult acts only on replies carrying this code.
     */
    private static final int RECIVE_PAY_RESULT = 22;

    /**
     * Command numbers travel in Message.arg1, not Message.what, and must stay distinct because
     * MKXPHandler switches on them.
     */
    static final int COMMAND_HIDE_PAY_VIEW = 7;
    static final int COMMAND_SHOW_PAY_VIEW = 6;
    static final int COMMAND_BUTTON_CLICK_TURBO_PAY = 8;
    static final int COMMAND_BUTTON_CLICK_WX_PAY = 9;

    static final int COMMAND_SHOW_LOGIN_VIEW =10;
    static final int COMMAND_HIDE_LOGIN_VIEW = 11;
    static final int COMMAND_BUTTON_CLICK_Verify_CODE = 12;
    static final int COMMAND_BUTTON_CLICK_LOGIN_IN = 13;
    static final int COMMAND_SHOW_ERROR_VIEW = 14;
    static final int COMMAND_SHOW_ABNORMAL_VIEW = 15;
    static final int COMMAND_SHOW_WAITINGNETWORK_VIEW = 16;
    static final int COMMAND_HIDE_WAITINGNETWORK_VIEW = 17;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;

        // The views are added in this order, so later children, with the waiting-network view
        // last, draw over earlier ones where they overlap. Each view starts hidden.
        mLoginView = new LoginView(getApplication(), mActivity);
        mLayout.addView(mLoginView);
        mPayView = new PayView(getApplication(), mActivity);
        mLayout.addView(mPayView);
        mErrorView = new ErrorView(getApplication(), mActivity);
        mLayout.addView(mErrorView);
        mAbnormalView = new abnormalView(getApplication(), mActivity);
        mLayout.addView(mAbnormalView);
        mWaitingNetworkView = new WaitingNetworkView(getApplication(), mActivity);
        mLayout.addView(mWaitingNetworkView);

        JNI.setClsRef();
        // TD.initTD runs here on the main thread, so the Handler it creates binds to the main
        // looper.
        TD.initTD(this);
    }

    public static String getConfPath() {
        return "/sdcard/mkxp/mkxp.conf";
    }

    public static void hideWaitingNetworkView() {
        mActivity.sendCommandMessage(COMMAND_HIDE_WAITINGNETWORK_VIEW, "hideWaitingNetworkView");
    }

    public static void showWaitingNetworkView() {
        mActivity.sendCommandMessage(COMMAND_SHOW_WAITINGNETWORK_VIEW, "showWaitingNetworkView");
    }

    /**
     * The text is stored before the message is posted. If two calls come before the handler runs,
     * both messages show the later text.
     */
    public static void showErrorView(String ErrorText) {
        mErrorText = ErrorText;
        mActivity.sendCommandMessage(COMMAND_SHOW_ERROR_VIEW, "showErrorView");
    }

    /**
     * Same pattern as showErrorView: title and text go into shared fields, then a command is
     * posted.
     */
    public static void showAbnormalView(String TitleString, String ErrorString ) {
        mAbnormalTitleString = TitleString;
        mAbnormalErrorString = ErrorString;
        mActivity.sendCommandMessage(COMMAND_SHOW_ABNORMAL_VIEW, "showAbnormalView");
    }

    //显示登录界面
    public static void showLoginView(){
        Log.i("gamelog", "MKXPActivity showLoginView");
        mActivity.sendCommandMessage(COMMAND_SHOW_LOGIN_VIEW, "showLoginView");
    }

    //隐藏登陆界面
    public static void hideLoginView() {
        Log.i("gamelog", "MKXPActivity hideLoginView");
        mActivity.sendCommandMessage(COMMAND_HIDE_LOGIN_VIEW, "hideLoginView");
    }

    //显示支付界面
    public static void showPayView(int productID, int price) {
        Log.i("gamelog", "MKXPActivity showPayView");
        // Stored before posting so the handler can pass both values to mPayView.showView.
        mShowPayViewProductID = productID;
        mShowPayViewPrice = price;
        Log.i("productID:", Integer.toString(mShowPayViewProductID));
        Log.i("Price:", Integer.toString(mShowPayViewPrice));
        mActivity.sendCommandMessage(COMMAND_SHOW_PAY_VIEW, "showPayView");
    }

    //隐藏支付界面
    public static void hidePayView() {
        Log.i("gamelog", "MKXPActivity hidePayView");
        mActivity.sendCommandMessage(COMMAND_HIDE_PAY_VIEW, "hidePayView");
    }

    @SuppressLint("HandlerLeak")
    protected static class MKXPHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            Log.i("gamelog", "call handleMessage"+ msg);
            // get the activity, if we have one in this context
            Context context = getContext();
            if (context == null) {
                Log.e("gamelog", "error handling message, getContext() returned null");
            }
            else {
                // Dispatches on arg1, where sendCommandMessage stores the command. Values without
                // a case are ignored.
                switch(msg.arg1) {
                    case COMMAND_SHOW_PAY_VIEW:
                        mPayView.showView(mShowPayViewProductID, mShowPayViewPrice);
                        break;

                    case COMMAND_HIDE_PAY_VIEW:
                        mPayView.hideView();
                        break;
                    case COMMAND_BUTTON_CLICK_TURBO_PAY:
                        // Pay clicks from PayView are routed through the handler, so the install
                        // check and its dialogs run on the main thread.
                        mActivity.checkTurboPhone();
                        break;
                    case COMMAND_BUTTON_CLICK_WX_PAY:
                        // The product id is passed as text, and the app, user, package and token
                        // values are fetched from native code at the moment of the click. wxAppId
                        // is stored in a public static before WXPay is built.
                        String goodsId = String.valueOf(mShowPayViewProductID);
                        wxAppId = JNI.getWXAppID();
                        new WXPay(mActivity).toWXPay(goodsId , JNI.getTurboAppID(), JNI.getUserOpenID(), JNI.getGamePackage(), JNI.getUserToken());
                        break;
                    case COMMAND_SHOW_LOGIN_VIEW:
                        mLoginView.showView();
                        break;
                    case COMMAND_HIDE_LOGIN_VIEW:
                        mLoginView.hideView();
                        break;
                    case COMMAND_SHOW_ERROR_VIEW:
                        mErrorView.showView(mErrorText);
                        break;
                    case COMMAND_SHOW_ABNORMAL_VIEW:
                        Log.i("gamelog", "show abnormalView");

                        mAbnormalView.showView(mAbnormalTitleString , mAbnormalErrorString);
                        break;
                    case COMMAND_SHOW_WAITINGNETWORK_VIEW:
                        mWaitingNetworkView.showView();
                        break;
                    case COMMAND_HIDE_WAITINGNETWORK_VIEW:
                        mWaitingNetworkView.hideView();
                        break;
                }
            }
        }
    }

    /**
     * Sends any command to mkxpHandler. The command goes in arg1 and a label in obj, which appears
     * only in the handler's log line. Returns false if the message could not be queued.
     */
    boolean sendCommandMessage(int command, Object data) {
        Log.e("gamelog", "call sendCommandMessage:" + command);
        Message msg = mkxpHandler.obtainMessage();
        msg.arg1 = command;
        msg.obj = data;
        return mkxpHandler.sendMessage(msg);
    }

    /**
     * getPackageInfo throws NameNotFoundException when the payment app's package is not installed,
     * which leaves packageinfo null. In that case a dialog offers to open the app's web page in a
     * browser, and Cancel just closes the dialog. Otherwise openTurboPhone runs.
     */
    private void checkTurboPhone() {
        PackageInfo packageinfo = null;
        try {
            packageinfo = getPackageManager().getPackageInfo("com.tgamebox.v2", 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if(packageinfo == null) {
            new AlertDialog.Builder(this).setTitle("您还没有安装多宝客户端").setMessage("是否先安装多宝客户端").setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    return ;
                }
            })
                    .setPositiveButton("确定",new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    Uri url = Uri.parse("https://www.tgamebox.cn/");
                    Intent intent = new Intent(Intent.ACTION_VIEW,url);
                    startActivity(intent);
                    return;
                }
            }).create().show();
        } else {
            openTurboPhone();
        }
    }

    private void openTurboPhone() {
        // This JSON string is both signed by JNI.getSign and sent as SEND_DATA, so the two must
        // stay identical. For example, product 5 gives {"count":"1","productID":"5"}.
        JsonObject signObj = new JsonObject();
        signObj.addProperty("count", "1");
        signObj.addProperty("productID", String.valueOf(mShowPayViewProductID));
        String sendDataStr = signObj.toString();
        String turboSign= JNI.getSign(sendDataStr);
        String gamePackage= JNI.getGamePackage();
        String gameName= JNI.getGameName();
        String userName= JNI.getUserName();
        String userOpenID= JNI.getUserOpenID();
        String userToken= JNI.getUserToken();
        String error = "";
        // The values are checked in order, and only the first null or empty one is named. For
        // example, an empty token with everything else set gives "userToken is null".
        if(isEmptyValue(String.valueOf(mShowPayViewProductID))) {
            error = "productID is null";
        }
        else if(isEmptyValue(turboSign)) {
            error = "turboSign is null";
        }
        else if(isEmptyValue(gamePackage)) {
            error = "gamePackage is null";
        }
        else if(isEmptyValue(gameName)) {
            error = "gameName is null";
        }
        else if(isEmptyValue(userName)) {
            error = "userName is null";
        }
        else if(isEmptyValue(userOpenID)) {
            error = "userOpenID is null";
        }
        else if(isEmptyValue(userToken)) {
            error = "userToken is null";
        }

        // Any error shows a one-button dialog and returns before the payment app is opened.
        if( error != "") {
            new AlertDialog.Builder(this).setTitle("获取数据失败").setMessage(error).setNegativeButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                        }
                    }).create().show();
            return ;
        }

        // Values are concatenated into the query as they are. For example, price 6 and product 5
        // give PAY_VALUE=6&PAY_PRODUCT_ID=5&PAY_COUNT_NUM=1, and the count is fixed at 1 to match
        // SEND_DATA.
        String strUri = "tongren://tgamebox.com/?PAY_VALUE="+mShowPayViewPrice+"&PAY_PRODUCT_ID="+mShowPayViewProductID
                +"&PAY_COUNT_NUM=1&PAY_TURBO_USER_OPEN_ID="+userOpenID+"&TURBO_USER_TOKEN="+userToken
                +"&PAY_GAME_PAGCAGE_NAME="+gamePackage+"&PAY_ACCOUNT_NAME="+userName
                +"&PAY_ACCOUNT_TYPE=多宝金豆&PAY_DES=购买<"+gameName +">游戏&PAY_GAME_NAME="+gameName
                +"&TURBO_SIGN="+turboSign+"&SEND_DATA="+sendDataStr;
        // the URI carries the user token and signature, so only the product is logged
        Log.i("gamelog", "open turbo pay, productID:" + mShowPayViewProductID);
        Uri uri = Uri.parse(strUri);
        Intent intent = new Intent("android.intent.action.VIEW",uri);
        // Restricting the intent to that one package means only that app can receive the token and
        // signature.
        intent.setPackage("com.tgamebox.v2");
        startActivityForResult(intent, RECIVE_PAY_RESULT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Replies with no Intent are only logged. For this request code with RESULT_OK, PAY_CODE 1
        // hides the pay view and shows a success notice, and any other code shows PAY_MESSAGE as
        // the notice. PAY_CODE defaults to 0 when it is absent. Other result codes show nothing.
        if(data != null) {
            Log.i("gamelog", "onActivityResult  !!!!");
            String resultMessage = data.getStringExtra("PAY_MESSAGE");
            Log.i("gamelog", requestCode + "  "+resultCode + "  "+resultMessage);
            if (requestCode == RECIVE_PAY_RESULT) {
                if (resultCode == RESULT_OK) {
                    String message = data.getStringExtra("PAY_MESSAGE");
                    int code = data.getIntExtra("PAY_CODE", 0);
                    if (code == 1) {
                        mAbnormalTitleString = "支付结果";
                        mAbnormalErrorString = "支付成功";
                        // The strings are set first because the handler reads them later. Both
                        // commands go to the same handler, so the hide runs before the show.
                        mActivity.sendCommandMessage(COMMAND_HIDE_PAY_VIEW, "showAbnormalView");
                        mActivity.sendCommandMessage(COMMAND_SHOW_ABNORMAL_VIEW, "showAbnormalView");
                    } else {
                        mAbnormalTitleString = "支付结果";
                        mAbnormalErrorString = message;
                        mActivity.sendCommandMessage(COMMAND_SHOW_ABNORMAL_VIEW, "showAbnormalView");
                    }
                }
            }
        } else {
            Log.i("gamelog", "onActivityResult  data is null ...");
        }
    }
    /**
     * True for null or "". Whitespace counts as a value.
     */
    private boolean isEmptyValue(String value) {
        if(value == null || value.equals("")) {
            return true;
        } else {
            return false;
        }
    }
}
