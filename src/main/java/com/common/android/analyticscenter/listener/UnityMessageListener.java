/*
 * Callback the host supplies for sending JSON messages to a method of a named Unity game object.
 */
package com.common.android.analyticscenter.listener;

/**
 * Bridge to the Unity engine: the host app forwards each call to UnityPlayer.UnitySendMessage.
 */
public interface UnityMessageListener {

    void sendMessage(String gameObjName, String methodName, String jsonMessage);
}
