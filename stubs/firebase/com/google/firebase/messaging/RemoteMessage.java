// Stand-in for Firebase's RemoteMessage, part of the push-messaging stand-in: a push message as the
// push service hands it to the app.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    private final String from;
    private final String to;
    private final String messageId;
    private final String messageType;
    private final Map<String, String> data;

    /**
     * Fields are passed directly here; Firebase's RemoteMessage is built from a Bundle or its
     * Builder instead.
     */
    public RemoteMessage(String from, String to, String messageId, String messageType, Map<String, String> data) {
        this.from = from;
        this.to = to;
        this.messageId = messageId;
        this.messageType = messageType;
        this.data = data == null ? Collections.emptyMap() : new HashMap<>(data);
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getMessageType() {
        return messageType;
    }

    public Map<String, String> getData() {
        return data;
    }

    @Override
    public String toString() {
        return "RemoteMessage{from=" + from + ", messageId=" + messageId + ", data=" + data + "}";
    }
}
