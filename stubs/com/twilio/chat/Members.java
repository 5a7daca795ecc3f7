// Stand-in for Twilio Chat's Members: the members of a channel of the in-memory ChatService.
package com.twilio.chat;

import java.util.ArrayList;
import java.util.List;

public class Members {
    private final Channel channel;

    Members(Channel channel) {
        this.channel = channel;
    }

    /** Joined and invited members. */
    public List<Member> getMembersList() {
        List<Member> members = new ArrayList<>();
        for (String identity : channel.room.members.keySet()) {
            members.add(new Member(identity));
        }
        return members;
    }

    public void addByIdentity(String identity, StatusListener listener) {
        change(identity, Channel.ChannelStatus.JOINED, listener);
    }

    /** Invites a user who is not yet a member. */
    public void inviteByIdentity(String identity, StatusListener listener) {
        change(identity, Channel.ChannelStatus.INVITED, listener);
    }

    private void change(String identity, Channel.ChannelStatus status, StatusListener listener) {
        ChatService.post(() -> {
            ChatService.Room room = channel.room;
            if (room.destroyed) {
                listener.onError(ChatService.channelGone());
                return;
            }
            if (status == Channel.ChannelStatus.JOINED || !room.members.containsKey(identity)) {
                ChatService.setMember(room, identity, status);
            }
            listener.onSuccess();
        });
    }
}
