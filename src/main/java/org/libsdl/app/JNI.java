package org.libsdl.app;

/**
 * The bridge to the native game engine. The engine keeps the classes handed to it by the two
 * setClsRef calls and calls back their static methods.
 */
public class JNI {
    public static native void setClsRef();
    public static native void setClsRefTD();
    public static native String getWXAppID();
    public static native String getTurboAppID();
    public static native String getUserOpenID();
    public static native String getGamePackage();
    public static native String getUserToken();
    public static native String getSign(String data);
    public static native String getGameName();
    public static native String getUserName();
    public static native void onClickLoginInButton(String phone, String code);
    public static native void onClickGetVerifyCodeButton(String phone);
}
