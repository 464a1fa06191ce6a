package com.torvovo.rpgftxhm;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * Overlay with a progress spinner while the game waits for the network. Starts hidden.
 */
public class WaitingNetworkView extends RelativeLayout {

    public WaitingNetworkView(Context context, MKXPActivity mainActivity) {
        super(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.waiting_network, this);
        setVisibility(View.GONE);
    }

    public void showView() {
        setVisibility(View.VISIBLE);
    }

    public void hideView() {
        setVisibility(View.GONE);
    }
}
