// Stand-in for Firebase's FirebaseInstanceId, part of the push-messaging stand-in (the push service
// can't be reached from here): this app install's registration token is made once, at random, and
// kept for the app.
package com.google.firebase.iid;

import android.util.Base64;
import com.google.android.gms.tasks.Task;
import java.security.SecureRandom;

public final class FirebaseInstanceId {
    private static FirebaseInstanceId instance;

    private final String id = random(8);
    private final String token = id + ":" + random(105);

    private static String random(int bytes) {
        byte[] value = new byte[bytes];
        new SecureRandom().nextBytes(value);
        return Base64.encodeToString(value, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    public Task<InstanceIdResult> getInstanceId() {
        return Task.forResult(new InstanceIdResult() {
            @Override
            public String getId() {
                return id;
            }

            @Override
            public String getToken() {
                return token;
            }
        });
    }
}
