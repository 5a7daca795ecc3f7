// Stand-in for Twilio Chat's Channel: one client's view of a channel of the in-memory ChatService.
// Parcelled, it comes back as the same object (client id + sid).
package com.twilio.chat;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public class Channel implements Parcelable {
    final ChatClient client;
    final ChatService.Room room;
    final List<ChannelListener> listeners = new ArrayList<>();
    private final Members members = new Members(this);
    private final Messages messages = new Messages(this);

    Channel(ChatClient client, ChatService.Room room) {
        this.client = client;
        this.room = room;
    }

    public String getSid() {
        return room.sid;
    }

    public ChannelType getType() {
        return room.type;
    }

    /** This client's user's status in the channel. */
    public ChannelStatus getStatus() {
        ChannelStatus status = room.members.get(client.identity);
        return status != null ? status : ChannelStatus.NOT_PARTICIPATING;
    }

    public String getFriendlyName() {
        return room.friendlyName;
    }

    public String getUniqueName() {
        return room.uniqueName;
    }

    public String getCreatedBy() {
        return room.createdBy;
    }

    /** A copy of the attributes. */
    public JSONObject getAttributes() {
        try {
            return new JSONObject(room.attributes);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public Date getDateCreatedAsDate() {
        return room.dateCreated;
    }

    /** Null while the channel has no messages. */
    public Date getLastMessageDate() {
        return room.messages.isEmpty() ? null : room.messages.get(room.messages.size() - 1).getDateCreatedAsDate();
    }

    public Members getMembers() {
        return members;
    }

    public Messages getMessages() {
        return messages;
    }

    public void getMembersCount(CallbackListener<Long> listener) {
        ChatService.post(() -> listener.onSuccess((long) room.members.size()));
    }

    public void join(StatusListener listener) {
        ChatService.post(() -> {
            if (room.destroyed) {
                listener.onError(ChatService.channelGone());
                return;
            }
            ChatService.setMember(room, client.identity, ChannelStatus.JOINED);
            listener.onSuccess();
        });
    }

    public void leave(StatusListener listener) {
        ChatService.post(() -> {
            if (room.destroyed || !room.members.containsKey(client.identity)) {
                listener.onError(new ErrorInfo(403, 403, "Not a member of the channel"));
                return;
            }
            ChatService.removeMember(room, client.identity);
            listener.onSuccess();
        });
    }

    /** Only the channel's creator may destroy it; its members' clients are told. */
    public void destroy(StatusListener listener) {
        ChatService.post(() -> {
            if (room.destroyed) {
                listener.onError(ChatService.channelGone());
                return;
            }
            if (!room.createdBy.equals(client.identity)) {
                listener.onError(new ErrorInfo(50107, 0, "Only the creator may destroy the channel"));
                return;
            }
            room.destroyed = true;
            ChatService.rooms.remove(room.sid);
            ChatService.notifyClients(room, new ArrayList<>(room.members.keySet()), ChatClientListener::onChannelDeleted);
            listener.onSuccess();
        });
    }

    public void setFriendlyName(String friendlyName, StatusListener listener) {
        update(listener, UpdateReason.FRIENDLY_NAME, () -> room.friendlyName = friendlyName);
    }

    public void setAttributes(JSONObject attributes, StatusListener listener) {
        String json = attributes.toString();
        update(listener, UpdateReason.ATTRIBUTES, () -> room.attributes = json);
    }

    /** Tells the other joined members that this user types; it ends after a pause without typing. */
    public void typing() {
        ChatService.post(() -> {
            if (getStatus() != ChannelStatus.JOINED) return;
            String identity = client.identity;
            Member member = new Member(identity);
            Runnable previousEnd = room.typingEnds.remove(identity);
            if (previousEnd != null) {
                ChatService.handler().removeCallbacks(previousEnd);
            } else {
                ChatService.notifyChannel(room, identity, (listener, channel) -> listener.onTypingStarted(channel, member));
            }
            Runnable end = () -> {
                room.typingEnds.remove(identity);
                ChatService.notifyChannel(room, identity, (listener, channel) -> listener.onTypingEnded(channel, member));
            };
            room.typingEnds.put(identity, end);
            ChatService.handler().postDelayed(end, ChatService.TYPING_TIMEOUT_MS);
        });
    }

    public void addListener(ChannelListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ChannelListener listener) {
        listeners.remove(listener);
    }

    private void update(StatusListener listener, UpdateReason reason, Runnable change) {
        ChatService.post(() -> {
            if (room.destroyed) {
                listener.onError(ChatService.channelGone());
                return;
            }
            change.run();
            notifyMembersUpdated(room, reason);
            listener.onSuccess();
        });
    }

    static void notifyMembersUpdated(ChatService.Room room, UpdateReason reason) {
        Collection<String> members = new ArrayList<>(room.members.keySet());
        ChatService.notifyClients(room, members, (listener, channel) -> listener.onChannelUpdated(channel, reason));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(client.id);
        dest.writeString(room.sid);
    }

    public static final Creator<Channel> CREATOR = new Creator<Channel>() {
        @Override
        public Channel createFromParcel(Parcel source) {
            ChatClient client = ChatService.clients.get(source.readInt());
            return client.known.get(source.readString());
        }

        @Override
        public Channel[] newArray(int size) {
            return new Channel[size];
        }
    };

    public enum ChannelType {
        PUBLIC, PRIVATE
    }

    public enum ChannelStatus {
        JOINED, INVITED, NOT_PARTICIPATING
    }

    /**
     * Twilio Chat's UpdateReason also has values such as STATUS and UNIQUE_NAME; this stub's
     * update reports only FRIENDLY_NAME and ATTRIBUTES.
     */
    public enum UpdateReason {
        FRIENDLY_NAME, ATTRIBUTES, LAST_MESSAGE
    }
}
