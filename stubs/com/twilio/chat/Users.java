// Stand-in for Twilio Chat's Users: the signed-in user of a ChatClient.
package com.twilio.chat;

public class Users {
    private final ChatClient client;

    Users(ChatClient client) {
        this.client = client;
    }

    public User getMyUser() {
        return new User(client.identity);
    }
}
