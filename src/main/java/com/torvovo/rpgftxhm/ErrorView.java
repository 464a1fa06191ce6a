/*
 * Inflates R.layout.error into a layout that starts hidden, and showView puts the given text into
 * its text view and makes it visible. The text view and the activity sit in static fields, so the
 * most recently built instance's widgets are the ones used.
 */
package com.torvovo.rpgftxhm;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ErrorView extends RelativeLayout {

    static TextView ErrorText;
    static MKXPActivity sMainActivity;

    public ErrorView(Context context, MKXPActivity mainActivity) {
        super(context);
        sMainActivity = mainActivity;
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.error, this);
        setVisibility(View.GONE);
        ErrorText = findViewById(R.id.textView3);
    }

    public void showView(String showText) {
        ErrorText.setText(showText);
        setVisibility(View.VISIBLE);
    }
}
