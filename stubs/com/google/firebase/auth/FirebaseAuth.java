// Stand-in for com.google.firebase.auth.FirebaseAuth (firebase-auth), which is not available
// here: anonymous sign-in gives a user with a random UUID as uid, on a background thread; the
// system property "auth.fail" = "true" makes the sign-in fail. Tasks are the real
// play-services-tasks ones.
package com.google.firebase.auth;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.UUID;

public class FirebaseAuth {

    private static final String TAG = "FirebaseAuth-stub";
    private static FirebaseAuth instance;

    /**
     * Kept in memory only; the real SDK keeps the signed-in user across app restarts.
     */
    private volatile FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    /**
     * Unlike the real getInstance(), this needs no initialized FirebaseApp; the real one throws
     * IllegalStateException without one.
     */
    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    /** Null before a sign-in. */
    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /** An anonymous user already signed in is signed in again, as the real service does. */
    public Task<AuthResult> signInAnonymously() {
        final TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        Thread thread = new Thread(() -> {
            if ("true".equals(System.getProperty("auth.fail"))) {
                Log.w(TAG, "anonymous sign-in failed (auth.fail=true)");
                source.setException(new Exception("anonymous sign-in failed"));
                return;
            }
            synchronized (FirebaseAuth.this) {
                if (currentUser == null) {
                    currentUser = new FirebaseUser(UUID.randomUUID().toString());
                }
            }
            Log.i(TAG, "signed in anonymously, uid " + currentUser.getUid());
            source.setResult(new AuthResult(currentUser));
        }, "FirebaseAuth-signIn");
        thread.setDaemon(true);
        thread.start();
        return source.getTask();
    }
}
