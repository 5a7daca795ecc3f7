// Stand-in for Twilio Chat's Member: one user in a channel of the in-memory chat service.
package com.twilio.chat;

public class Member {
    private final String identity;

    Member(String identity) {
        this.identity = identity;
    }

    public String getIdentity() {
        return identity;
    }

    /** Named in ChannelListener; the in-memory service reports no member updates. */
    public enum UpdateReason {
    }
}
