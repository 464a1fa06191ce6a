package com.torvovo.rpgftxhm;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: Robolectric hosts the app here as Android does on a phone. Android launches the app
 * from its launcher intent; the engine's opening calls follow; then it prints which overlays show,
 * their texts, and the app's log. Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.torvovo.rpgftxhm");
        MKXPActivity activity = Robolectric.buildActivity(MKXPActivity.class, launcher).setup().get();
        TD.setTDAppID("rpgftxhm-td", "start");
        MKXPActivity.showLoginView();
        shadowOf(Looper.getMainLooper()).idle();

        ViewGroup layout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < layout.getChildCount(); i++) {
            View overlay = layout.getChildAt(i);
            System.out.println(overlay.getClass().getSimpleName()
                    + (overlay.getVisibility() == View.VISIBLE ? ": shown" : ": hidden") + texts(overlay));
        }
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.tag.matches("gamelog|engine|TalkingDataGA")) {
                System.out.println("log " + item.tag + ": " + item.msg);
            }
        }
    }

    private static String texts(View view) {
        if (view instanceof EditText) {
            return " [" + ((EditText) view).getHint() + "]";
        }
        if (view instanceof TextView) {
            return " \"" + ((TextView) view).getText() + "\"";
        }
        String texts = "";
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts += texts(((ViewGroup) view).getChildAt(i));
        }
        return texts;
    }
}
