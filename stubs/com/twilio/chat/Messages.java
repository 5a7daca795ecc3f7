// Stand-in for Twilio Chat's Messages: the ordered messages of a channel of the in-memory ChatService.
package com.twilio.chat;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class Messages {
    private final Channel channel;

    Messages(Channel channel) {
        this.channel = channel;
    }

    /** Only a joined member may send; every joined member's channel listeners get the message, the sender's too. */
    public void sendMessage(Message.Options options, CallbackListener<Message> listener) {
        ChatService.post(() -> {
            ChatService.Room room = channel.room;
            if (room.destroyed || channel.getStatus() != Channel.ChannelStatus.JOINED) {
                listener.onError(new ErrorInfo(403, 403, "Not a member of the channel"));
                return;
            }
            Message message = new Message("IM" + UUID.randomUUID().toString().replace("-", ""),
                    channel.client.identity, options.body, room.messages.size(), new Date());
            room.messages.add(message);
            ChatService.notifyChannel(room, null, (channelListener, ch) -> channelListener.onMessageAdded(message));
            Channel.notifyMembersUpdated(room, Channel.UpdateReason.LAST_MESSAGE);
            listener.onSuccess(message);
        });
    }

    /** The newest count messages, oldest first. */
    public void getLastMessages(int count, CallbackListener<List<Message>> listener) {
        ChatService.post(() -> listener.onSuccess(page(channel.room.messages.size(), count)));
    }

    /** The count messages just before index (which is not included), oldest first. */
    public void getMessagesBefore(long index, int count, CallbackListener<List<Message>> listener) {
        ChatService.post(() -> listener.onSuccess(page((int) Math.max(0, Math.min(index, channel.room.messages.size())), count)));
    }

    // A message's index is its place in the list: messages are never deleted.
    private List<Message> page(int end, int count) {
        return new ArrayList<>(channel.room.messages.subList(Math.max(0, end - count), end));
    }
}
