// Stand-in for Firebase's FirebaseInstanceId, part of the push-messaging stand-in (the push service
// can't be reached from here): this app install's registration token is made once, at random, and
// kept for the app.
package com.google.firebase.iid;

import android.util.Base64;
import com.google.android.gms.tasks.Task;
import java.security.SecureRandom;

public final class FirebaseInstanceId {
    private static FirebaseInstanceId instance;

    private final String token;

    private FirebaseInstanceId() {
        byte[] value = new byte[105];
        new SecureRandom().nextBytes(value);
        token = Base64.encodeToString(value, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    public Task<InstanceIdResult> getInstanceId() {
        return Task.forResult(() -> token);
    }
}
