/*
 * Signs the user in anonymously through Firebase Auth and reports the outcome to an AuthListener.
 * The singleton holds no state, and each call starts a fresh sign-in request. Success requires
 * both a successful task and a current user being present.
 */
package com.common.android.auth;

import com.common.android.utils.TLog;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

/**
 * Anonymous sign-in through Firebase Auth; the user's uid keys the user-data backup.
 */
public class AuthHelper {

    private static final String TAG = "AuthHelper";

    private static AuthHelper instance = null;

    private AuthHelper() {
    }

    public static synchronized AuthHelper getInstance() {
        if (instance == null) {
            instance = new AuthHelper();
        }
        return instance;
    }

    /**
     * The Task's completion listener runs on the main thread, so the listener is called there.
     */
    public void signInAnonymously(final AuthListener listener) {
        TLog.i(TAG, "signInAnonymously: start");
        // Each call starts a new request; calls are not merged, and each listener receives its own
        // single outcome.
        FirebaseAuth.getInstance().signInAnonymously()
                .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                        // Both conditions are required: a successful task with no current user is
                        // reported as a failure.
                        if (task.isSuccessful() && user != null) {
                            TLog.i(TAG, "signInAnonymously: success, uid = ", user.getUid());
                            // A null listener is allowed; the outcome is then only logged.
                            if (listener != null) {
                                listener.onSignInSuccess();
                            }
                        } else {
                            TLog.e(TAG, "signInAnonymously: failed ", task.getException());
                            if (listener != null) {
                                listener.onSignInFailed();
                            }
                        }
                    }
                });
    }
}
