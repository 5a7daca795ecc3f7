// Stand-in for Twilio Chat's Channels: one client's view of the channels of the in-memory ChatService.
package com.twilio.chat;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class Channels {
    private final ChatClient client;

    Channels(ChatClient client) {
        this.client = client;
    }

    /** The channels the user has joined or is invited to, as a new list. */
    public List<Channel> getSubscribedChannels() {
        List<Channel> channels = new ArrayList<>();
        for (ChatService.Room room : ChatService.rooms.values()) {
            if (room.members.containsKey(client.identity)) {
                channels.add(client.channel(room));
            }
        }
        return channels;
    }

    /** Sorted by the last message's date; a channel without messages counts from its creation. */
    public List<Channel> getSubscribedChannelsSortedBy(SortCriterion criterion, SortOrder order) {
        List<Channel> channels = getSubscribedChannels();
        channels.sort(Comparator.comparing(channel -> {
            Date last = channel.getLastMessageDate();
            return last != null ? last : channel.getDateCreatedAsDate();
        }));
        if (order == SortOrder.DESCENDING) {
            Collections.reverse(channels);
        }
        return channels;
    }

    public void getChannel(String sidOrUniqueName, CallbackListener<Channel> listener) {
        ChatService.post(() -> {
            ChatService.Room room = ChatService.room(sidOrUniqueName);
            if (room == null) {
                listener.onError(ChatService.channelGone());
            } else {
                listener.onSuccess(client.channel(room));
            }
        });
    }

    public ChannelBuilder channelBuilder() {
        return new ChannelBuilder();
    }

    /**
     * Twilio Chat can also sort by FRIENDLY_NAME and UNIQUE_NAME; this stub ignores the criterion
     * argument and always sorts by the last message's date, or by the creation date when there are
     * no messages.
     */
    public enum SortCriterion {
        LAST_MESSAGE
    }

    /**
     * Twilio Chat's SortOrder also has ASCENDING; here DESCENDING is the only value, so the sorted
     * list is always reversed and ends newest first.
     */
    public enum SortOrder {
        DESCENDING
    }

    public class ChannelBuilder {
        private String friendlyName;
        private String uniqueName;
        private Channel.ChannelType type = Channel.ChannelType.PUBLIC;
        private String attributes = "{}";

        public ChannelBuilder withFriendlyName(String friendlyName) {
            this.friendlyName = friendlyName;
            return this;
        }

        public ChannelBuilder withUniqueName(String uniqueName) {
            this.uniqueName = uniqueName;
            return this;
        }

        public ChannelBuilder withType(Channel.ChannelType type) {
            this.type = type;
            return this;
        }

        public ChannelBuilder withAttributes(JSONObject attributes) {
            this.attributes = attributes.toString();
            return this;
        }

        /** Creates the channel with the user as its creator; it has no members until someone joins. */
        public void build(CallbackListener<Channel> listener) {
            ChatService.post(() -> {
                if (uniqueName != null && ChatService.room(uniqueName) != null) {
                    listener.onError(new ErrorInfo(409, 409, "Unique name already in use: " + uniqueName));
                    return;
                }
                ChatService.Room room = new ChatService.Room(uniqueName, friendlyName, type, attributes, client.identity);
                ChatService.rooms.put(room.sid, room);
                listener.onSuccess(client.channel(room));
                ChatService.notifyClients(room, Collections.singleton(client.identity), ChatClientListener::onChannelAdded);
            });
        }
    }
}
