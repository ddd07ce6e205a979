/*
 * Plain stand-in for the Firebase push SDK's RemoteMessage (no push service is rebuilt). It only
 * carries the data payload it is built with.
 */
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = (data == null) ? new HashMap<String, String>() : new HashMap<String, String>(data);
    }

    /**
     * @return the data payload (key/value pairs)
     */
    public Map<String, String> getData() {
        return data;
    }
}
