package com.torvovo.rpgftxhm;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Overlay that shows a notice, a title and a message, over the game or the other overlays. Starts
 * hidden; its one button, 确定, hides it again.
 */
public class abnormalView extends RelativeLayout {

    static TextView TitleText;
    static TextView MessageText;

    public abnormalView(Context context, MKXPActivity mainActivity) {
        super(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.abnormal, this);
        setVisibility(View.GONE);
        TitleText = findViewById(R.id.abnormal_title);
        MessageText = findViewById(R.id.abnormal_message);
        findViewById(R.id.abnormal_ok).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setVisibility(View.GONE);
            }
        });
    }

    public void showView(String title, String message) {
        TitleText.setText(title);
        MessageText.setText(message);
        setVisibility(View.VISIBLE);
    }
}
