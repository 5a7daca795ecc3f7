// Stand-in for Twilio Chat's NotificationPayload: reads a chat push's data ("channel_sid", "body", "type").
package com.twilio.chat;

import java.util.Map;

public class NotificationPayload {
    private final Map<String, String> data;

    public NotificationPayload(Map<String, String> data) {
        this.data = data;
    }

    public String getChannelSid() {
        return data.get("channel_sid");
    }

    public String getBody() {
        return data.get("body");
    }

    /** NEW_MESSAGE for a "new_message" push, else null. */
    public Type getType() {
        return "new_message".equals(data.get("type")) ? Type.NEW_MESSAGE : null;
    }

    public enum Type {
        NEW_MESSAGE
    }
}
