/*
 * Stand-in for Firebase's FirebaseMessaging, which no registry serves here: hands out the
 * push-messaging token of this install. There is no messaging server behind it: the token is a
 * random UUID made on the first call and kept, unchanged, for the life of the process.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();
    private static String token;

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    /** The token, as a task that is already complete. */
    public Task<String> getToken() {
        synchronized (FirebaseMessaging.class) {
            if (token == null)
                token = UUID.randomUUID().toString();
            return Tasks.forResult(token);
        }
    }
}
