// Stand-in for Twilio Chat's User: a user of the in-memory ChatService.
package com.twilio.chat;

public class User {
    private final String identity;

    User(String identity) {
        this.identity = identity;
    }

    public void setFriendlyName(String friendlyName, StatusListener listener) {
        ChatService.post(() -> {
            ChatService.userFriendlyNames.put(identity, friendlyName);
            listener.onSuccess();
        });
    }
}
