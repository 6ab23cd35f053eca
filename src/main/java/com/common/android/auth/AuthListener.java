/*
 * Receives exactly one of the two callbacks for each sign-in attempt.
 */
package com.common.android.auth;

/**
 * Result of an anonymous sign-in, called on the main thread.
 */
public interface AuthListener {

    void onSignInSuccess();

    void onSignInFailed();
}
