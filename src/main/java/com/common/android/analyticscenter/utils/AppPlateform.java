/*
 * Static record of the host engine, set through setPlateform and queried by the three is-methods.
 */
package com.common.android.analyticscenter.utils;

/**
 * The host engine of the app: 1 = plain Android (MkSDK's default), 2 = Cocos2d-x, 3 = Unity3D.
 */
public class AppPlateform {

    private static final int PLATFORM_ANDROID = 1;

    private static final int PLATFORM_COCOS2DX = 2;

    private static final int PLATFORM_UNITY3D = 3;

    private static int platform = PLATFORM_ANDROID;

    public static void setPlateform(int value) {
        // A value other than 1, 2 or 3 is stored as given and makes all three checks return false.
        platform = value;
    }

    public static boolean isAndroid() {
        return platform == PLATFORM_ANDROID;
    }

    public static boolean isCocos2dx() {
        return platform == PLATFORM_COCOS2DX;
    }

    public static boolean isUnity3D() {
        return platform == PLATFORM_UNITY3D;
    }
}
