// Stand-in for the Twilio Chat backend: one in-memory chat service per process, shared by every ChatClient,
// so two identities can talk. All state changes and all callbacks run on the main looper.
package com.twilio.chat;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class ChatService {
    static final long TOKEN_TTL_MS = 60 * 60 * 1000L;
    static final long TOKEN_WARNING_MS = 3 * 60 * 1000L;
    static final long TYPING_TIMEOUT_MS = 5000L;

    /** token -> identity; written by the token server's thread. */
    private static final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** Every client created in this process; a client's id is its index here. */
    static final List<ChatClient> clients = new ArrayList<>();
    /** sid -> channel, without destroyed ones. */
    static final Map<String, Room> rooms = new LinkedHashMap<>();
    static final Map<String, String> userFriendlyNames = new HashMap<>();
    private static Handler handler;

    private ChatService() {
    }

    /** Issues an access token for identity. Called by the token-service stand-in. */
    public static String issueToken(String identity) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, identity);
        return token;
    }

    static String identityOf(String token) {
        return token == null ? null : tokens.get(token);
    }

    static Handler handler() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }

    static void post(Runnable task) {
        handler().post(task);
    }

    static Room room(String sidOrUniqueName) {
        for (Room room : rooms.values()) {
            if (room.sid.equals(sidOrUniqueName) || sidOrUniqueName.equals(room.uniqueName)) {
                return room;
            }
        }
        return null;
    }

    static ErrorInfo channelGone() {
        return new ErrorInfo(404, 404, "Channel not found");
    }

    /** Makes identity a member with status, telling the channel and that user's clients. */
    static void setMember(Room room, String identity, Channel.ChannelStatus status) {
        Channel.ChannelStatus old = room.members.put(identity, status);
        if (old == null) {
            Member member = new Member(identity);
            notifyChannel(room, null, (listener, channel) -> listener.onMemberAdded(member));
        }
        if (old != status) {
            notifyClients(room, Collections.singleton(identity), status == Channel.ChannelStatus.JOINED
                    ? ChatClientListener::onChannelJoined : ChatClientListener::onChannelInvited);
        }
    }

    static void removeMember(Room room, String identity) {
        room.members.remove(identity);
        Member member = new Member(identity);
        notifyChannel(room, null, (listener, channel) -> listener.onMemberDeleted(member));
        notifyClients(room, Collections.singleton(identity), ChatClientListener::onChannelDeleted);
    }

    /** Tells the listeners of every live client signed in as one of identities. */
    static void notifyClients(Room room, Collection<String> identities, ClientEvent event) {
        for (ChatClient client : new ArrayList<>(clients)) {
            if (client.live && client.listener != null && identities.contains(client.identity)) {
                event.fire(client.listener, client.channel(room));
            }
        }
    }

    /** Tells the channel listeners of every live client whose user has joined, but the one of except. */
    static void notifyChannel(Room room, String except, ChannelEvent event) {
        for (ChatClient client : new ArrayList<>(clients)) {
            Channel channel = client.known.get(room.sid);
            if (client.live && channel != null && !client.identity.equals(except)
                    && room.members.get(client.identity) == Channel.ChannelStatus.JOINED) {
                for (ChannelListener listener : new ArrayList<>(channel.listeners)) {
                    event.fire(listener, channel);
                }
            }
        }
    }

    interface ClientEvent {
        void fire(ChatClientListener listener, Channel channel);
    }

    interface ChannelEvent {
        void fire(ChannelListener listener, Channel channel);
    }

    /** One channel as the service holds it; each client sees it through its own Channel. */
    static final class Room {
        final String sid = "CH" + UUID.randomUUID().toString().replace("-", "");
        final String uniqueName;
        final Channel.ChannelType type;
        final String createdBy;
        final Date dateCreated = new Date();
        String friendlyName;
        String attributes;
        final Map<String, Channel.ChannelStatus> members = new LinkedHashMap<>();
        final List<Message> messages = new ArrayList<>();
        final Map<String, Runnable> typingEnds = new HashMap<>();
        boolean destroyed;

        Room(String uniqueName, String friendlyName, Channel.ChannelType type, String attributes, String createdBy) {
            this.uniqueName = uniqueName;
            this.friendlyName = friendlyName;
            this.type = type;
            this.attributes = attributes;
            this.createdBy = createdBy;
        }
    }
}
