package org.libsdl.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

/**
 * Stand-in for SDL's host activity: SDL is served by no registry and its renderer is not rebuilt
 * here. Like SDL it loads the game's native library (libmain, the engine's stand-in in
 * stubs/engine) and lays a layout over the whole window for the game's views.
 */
public class SDLActivity extends Activity {
    protected static ViewGroup mLayout;
    private static SDLActivity mSingleton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.loadLibrary("main");
        mSingleton = this;
        mLayout = new RelativeLayout(this);
        setContentView(mLayout);
    }

    public static Context getContext() {
        return mSingleton;
    }
}
