// Stand-in for Twilio Chat's Message: one message of a channel of the in-memory chat service.
package com.twilio.chat;

import java.util.Date;

public class Message {
    private final String sid;
    private final String author;
    private final String body;
    private final long index;
    private final Date dateCreated;

    Message(String sid, String author, String body, long index, Date dateCreated) {
        this.sid = sid;
        this.author = author;
        this.body = body;
        this.index = index;
        this.dateCreated = dateCreated;
    }

    public static Options options() {
        return new Options();
    }

    public String getSid() {
        return sid;
    }

    public String getAuthor() {
        return author;
    }

    public String getMessageBody() {
        return body;
    }

    public long getMessageIndex() {
        return index;
    }

    public Date getDateCreatedAsDate() {
        return dateCreated;
    }

    public static class Options {
        String body;

        public Options withBody(String body) {
            this.body = body;
            return this;
        }
    }

    /** Named in ChannelListener; messages are never edited in the in-memory service. */
    public enum UpdateReason {
    }
}
