// Stand-in for Firebase Instance ID (com.google.firebase.iid, legacy API), which is not served. No
// Firebase backend exists here: the instance id is a local random id and the token is derived from it.
package com.google.firebase.iid;

import java.io.IOException;
import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();
    private String id = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public synchronized String getId() {
        return id;
    }

    public synchronized String getToken() {
        return "fcm:" + id;
    }

    public synchronized void deleteInstanceId() throws IOException {
        id = UUID.randomUUID().toString();
    }
}
