/*
 * Plain stand-in for the Firebase push SDK's FirebaseInstanceId (no push service is rebuilt). The
 * token is made locally from a random UUID, once per process.
 */
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {

    private static FirebaseInstanceId instance;
    private static String token;

    private FirebaseInstanceId() {
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    /**
     * @return this process's token, made on first call
     */
    public String getToken() {
        synchronized (FirebaseInstanceId.class) {
            if (token == null) {
                token = "local-" + UUID.randomUUID().toString();
            }
            return token;
        }
    }
}
