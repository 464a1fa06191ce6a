/*
 * Builds a phone-login panel that starts hidden, with a phone field, a verify-code field and two
 * buttons. Valid input goes to native code through JNI, and clicks are logged through TD. The code
 * button starts a countdown that lives in the static fields second, mTimer and mTimerTask. Timer
 * ticks run on the timer thread and only post UPDATE_TEXT to mHandler, which relabels codeButton
 * on the thread that built the view. hideView and showView stop and resume that countdown, and a
 * phone number passes when it has 11 characters.
 */
package com.torvovo.rpgftxhm;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import java.util.Timer;
import java.util.TimerTask;

import org.libsdl.app.JNI;

public class LoginView extends RelativeLayout {
    EditText mPhoneText;
    EditText mVerifyCodeText;
    static String pattern = "^(((13[0-9]{1})|(15[0-9]{1})|(18[0-9]{1})|(17[0-9]{1}))+\\d{8})?$";
    static MKXPActivity sMainActivity;
    /**
     * Seconds left in the code-button countdown. Any negative value means no countdown is running,
     * which is the only state in which the code button sends a new request.
     */
    static int second=-1;
    static Timer mTimer = null;
    static TimerTask mTimerTask = null;
    protected static final int UPDATE_TEXT = 0;
    static Handler mHandler = null;
    static Button codeButton;
    /**
     * Used only by isFastClick. spaceTime is in milliseconds, so a login click within 10 ms of the
     * previously checked one is dropped.
     */
    private static long lastClickTime = 0;
    private static int spaceTime = 10;

    public LoginView(Context context, MKXPActivity mainActivity) {
        super(context);
        sMainActivity = mainActivity;
        Log.i("gamelog", "LoginView init");
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.turbo_login, this);
        setVisibility(View.GONE);

        Button loginButton = findViewById(R.id.login_button);
        codeButton = findViewById(R.id.code_button);
        mPhoneText = findViewById(R.id.phone_text);
        mVerifyCodeText = findViewById(R.id.code_text);

        // A tap on the root view hides the soft keyboard, using the tapped view's window token.
        findViewById(R.id.traceroute_rootview).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()){
                    case R.id.traceroute_rootview:
                        InputMethodManager imm =
                                (InputMethodManager)sMainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(),0);
                        break;
                    default:
                            break;
                }
            }
        });

        loginButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String phoneNum = mPhoneText.getText().toString();
                String verifyCode = mVerifyCodeText.getText().toString();
                // An empty phone field does nothing. A wrong-length number shows an error even
                // when the code field is empty. Login reaches native code only when both fields
                // are filled and the length passes. Because of short-circuiting, isFastClick runs,
                // and updates lastClickTime, only after the length check passes.
                if(phoneNum != null && phoneNum.equals("") != true) {
                    boolean isPhone = isMobileNO(phoneNum);
                    if(isPhone == false) {
                        MKXPActivity.mAbnormalView.showView("登录失败", "手机号长度不正确");
                    }
                    if (verifyCode != null && verifyCode.equals("") != true) {
                        if(isPhone == true && !isFastClick()) {
                            JNI.onClickLoginInButton(phoneNum, verifyCode);
                            TD.onEvent("点击按钮统计","登录界面按钮","点击登录按钮");
                        }
                    }
                }
                return ;
            }
        });

        codeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String phoneNum = mPhoneText.getText().toString();
                if(phoneNum.equals("") != true) {
                    boolean isPhone = isMobileNO(phoneNum);
                    // During a countdown a valid number does nothing, since the else branch fires
                    // only for a bad length. The countdown starts and the success notice shows
                    // before the native request is made, not after any reply.
                    if (second < 0&&isPhone) {
                        second = 60;
                        startTimer();
                        MKXPActivity.mAbnormalView.showView("获取验证码", "获取验证码成功");
                        TD.onEvent("点击按钮统计","登录界面按钮","点击获取验证码按钮");
                        JNI.onClickGetVerifyCodeButton(phoneNum);
                    } else if(isPhone == false) {
                        MKXPActivity.mAbnormalView.showView("获取验证码失败", "手机号长度不正确");
                    }

                }
                return ;
            }
        });

        // The no-argument Handler binds to the looper of the thread running this constructor, so
        // UPDATE_TEXT from the timer thread is handled where codeButton may be changed.
        mHandler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case UPDATE_TEXT:
                        if(second < 0) {
                            codeButton.setText("获取");
                        } else {
                            codeButton.setText(second+"s");
                        }
                        break;
                    default:
                        break;
                }
            }
        };
    }

    /**
     * The first tick comes after 1 s and then one comes every second. Starting at 60, the button
     * reads "60s" down to "0s" and then "获取" at -1 and -2. On the following tick second is -2,
     * which is below -1, so the task cancels itself. A countdown that is still scheduled, as at -1
     * and -2, is stopped first, since a scheduled task cannot be scheduled again.
     */
    public static void startTimer() {
        stopTimer();
        if (mTimer == null) {
            mTimer = new Timer();
        }
        if (mTimerTask == null) {
            // The task reads and decrements the static second from the timer thread and never
            // touches the button directly.
            mTimerTask = new TimerTask() {
                @Override
                public void run() {
                    if(second < -1) {
                        stopTimer();
                        return;
                    }
                    second--;
                    mHandler.sendEmptyMessage(UPDATE_TEXT);
                }
            };
        }
        if(mTimer != null && mTimerTask != null )
            mTimer.schedule(mTimerTask, 1000, 1000);
    }

    /**
     * Both fields are nulled after cancel, so the next startTimer builds a new Timer and
     * TimerTask. A cancelled Timer cannot take new tasks.
     */
    public static void stopTimer() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        if (mTimerTask != null) {
            mTimerTask.cancel();
            mTimerTask = null;
        }
    }

    /**
     * Only the length is checked. For example, "13800000000" (11 characters) passes and a
     * 10-character string fails, and the characters themselves are not examined. A null argument
     * throws.
     */
    public static boolean isMobileNO(String mobiles){
        if(mobiles.length()==11)
            return true;
        else
            return false;
    }

    public void hideView() {
        // The countdown stops, and second keeps its value for showView to resume from.
        stopTimer();
        setVisibility(View.GONE);
    }

    /**
     * A countdown still in progress (second at 0 or above) resumes from its saved value. Each call
     * also logs a page-view event.
     */
    public void showView() {
        setVisibility(View.VISIBLE);
        if (second >= 0) {
            startTimer();
        }
        TD.onEvent("页面展示次数","登录界面","打开登录界面");
    }

    /**
     * Returns true when this call comes within spaceTime ms of the previous one. For example,
     * calls at 1000 and 1008 ms make the second one fast. Every call resets lastClickTime, fast or
     * not, so a burst of rapid clicks keeps counting as fast.
     */
    public static boolean isFastClick() {
        boolean isFast ;
        long currentTime = System.currentTimeMillis();
        if(currentTime - lastClickTime > spaceTime) {
            isFast = false;
        } else {
            isFast = true;
        }
        lastClickTime = currentTime;
        return isFast;
    }
}
