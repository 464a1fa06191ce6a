/*
 * Builds a pay panel that starts hidden, with a text showing the price and two image buttons. The
 * first button posts COMMAND_BUTTON_CLICK_TURBO_PAY to the activity's handler, which runs the
 * install check and the external payment flow there. The second button only shows a notice through
 * MKXPActivity.showAbnormalView. Both buttons share one 1000 ms click guard.
 */
package com.torvovo.rpgftxhm;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class PayView  extends RelativeLayout {
    static MKXPActivity sMainActivity;

    static TextView PayHowMuch;
    static int m_productID;
    static int m_price;
    private static long lastClickTime = 0;
    /**
     * Click-guard window in milliseconds, used by isFastClick.
     */
    private static int spaceTime = 1000;

    public PayView(Context context, MKXPActivity mainActivity) {
        super(context);
        sMainActivity = mainActivity;
        Log.i("gamelog", "PayView init");
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.payfor2, this);
        setVisibility(View.GONE);

        ImageButton PayButtonForTurbo = findViewById(R.id.imageButton);
        ImageButton PayButtonForWeChat = findViewById(R.id.imageButton2);
        PayButtonForTurbo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // A click within a second of the previous click on either button is ignored. Such
                // a click still restarts the window.
                if(isFastClick() == true) {
                    return;
                }
                sMainActivity.sendCommandMessage(MKXPActivity.COMMAND_BUTTON_CLICK_TURBO_PAY,"");
                TD.onEvent("点击按钮统计", "支付按钮点击次数", "多宝金豆支付");
            }
        });

        PayButtonForWeChat.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if(isFastClick() == true) {
                    return;
                }
                MKXPActivity.showAbnormalView("微信支付", "抱歉，此功能暂时不能使用！");
            }
        });

        PayHowMuch = findViewById(R.id.textView6);
    }

    public void hideView(){
        setVisibility(View.GONE);
    }

    public void showView(int productID, int price){
        // The price is inserted as a whole number, and the product and price are kept in static
        // fields.
        String tipText = "充值" + price + "元就可以解锁所有关卡";
        PayHowMuch.setText(tipText);
        m_productID = productID;
        m_price = price;
        setVisibility(View.VISIBLE);
        TD.onEvent("页面展示次数","支付界面","打开支付界面");
    }

    /**
     * Works like LoginView's guard but with a 1000 ms window. Since lastClickTime is shared, a
     * click on the second button 500 ms after a click on the first is dropped too.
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
