// Stand-in for Twilio Chat's ChatClient: one user's connection to the in-memory ChatService.
package com.twilio.chat;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class ChatClient {
    final int id;
    final String identity;
    final Map<String, Channel> known = new HashMap<>();
    ChatClientListener listener;
    boolean live = true;
    private String fcmToken;
    private final Channels channels = new Channels(this);
    private final Users users = new Users(this);
    private final Runnable tokenAboutToExpire = () -> {
        if (listener != null) listener.onTokenAboutToExpire();
    };
    private final Runnable tokenExpired = () -> {
        if (listener != null) listener.onTokenExpired();
    };

    private ChatClient(int id, String identity) {
        this.id = id;
        this.identity = identity;
    }

    /** Signs in with a token of the token service; the identity is the one the token was issued for. */
    public static void create(Context context, String accessToken, Properties properties,
                              CallbackListener<ChatClient> listener) {
        // The context and properties arguments are ignored, while Twilio Chat uses them to set up
        // the client; the token only has to be one issued by ChatService.issueToken.
        ChatService.post(() -> {
            String identity = ChatService.identityOf(accessToken);
            if (identity == null) {
                listener.onError(new ErrorInfo(401, 401, "Access token was not issued by the token service"));
                return;
            }
            ChatClient client = new ChatClient(ChatService.clients.size(), identity);
            ChatService.clients.add(client);
            client.scheduleTokenExpiry();
            listener.onSuccess(client);
            ChatService.post(() -> {
                if (client.listener == null) return;
                client.listener.onConnectionStateChange(ConnectionState.CONNECTED);
                for (Channel channel : client.channels.getSubscribedChannels()) {
                    client.listener.onChannelSynchronizationChange(channel);
                }
                client.listener.onClientSynchronization(SynchronizationStatus.COMPLETED);
            });
        });
    }

    public Channels getChannels() {
        return channels;
    }

    public Users getUsers() {
        return users;
    }

    public void setListener(ChatClientListener listener) {
        this.listener = listener;
    }

    public void removeListener() {
        listener = null;
    }

    /** Accepts a newer token for the same identity. */
    public void updateToken(String accessToken, StatusListener listener) {
        ChatService.post(() -> {
            if (!identity.equals(ChatService.identityOf(accessToken))) {
                listener.onError(new ErrorInfo(401, 401, "Access token was not issued for " + identity));
                return;
            }
            scheduleTokenExpiry();
            listener.onSuccess();
        });
    }

    public void registerFCMToken(String token, StatusListener listener) {
        ChatService.post(() -> {
            if (token == null) {
                listener.onError(new ErrorInfo(400, 400, "No push token"));
                return;
            }
            fcmToken = token;
            listener.onSuccess();
        });
    }

    public void unregisterFCMToken(String token, StatusListener listener) {
        ChatService.post(() -> {
            fcmToken = null;
            listener.onSuccess();
        });
    }

    /** The in-memory service reaches its clients directly, so a push carries no news for this client. */
    public void handleNotification(NotificationPayload payload) {
    }

    public void shutdown() {
        live = false;
        listener = null;
        ChatService.handler().removeCallbacks(tokenAboutToExpire);
        ChatService.handler().removeCallbacks(tokenExpired);
    }

    /** This client's Channel object for room, the same one every time. */
    Channel channel(ChatService.Room room) {
        Channel channel = known.get(room.sid);
        if (channel == null) {
            channel = new Channel(this, room);
            known.put(room.sid, channel);
        }
        return channel;
    }

    private void scheduleTokenExpiry() {
        ChatService.handler().removeCallbacks(tokenAboutToExpire);
        ChatService.handler().removeCallbacks(tokenExpired);
        // Expiry comes a fixed hour after create or updateToken, with the warning three minutes
        // earlier, while Twilio Chat takes the lifetime from the token itself.
        ChatService.handler().postDelayed(tokenAboutToExpire, ChatService.TOKEN_TTL_MS - ChatService.TOKEN_WARNING_MS);
        ChatService.handler().postDelayed(tokenExpired, ChatService.TOKEN_TTL_MS);
    }

    public static class Properties {
        private Properties() {
        }

        public static class Builder {
            public Properties createProperties() {
                return new Properties();
            }
        }
    }

    public enum SynchronizationStatus {
        COMPLETED
    }

    /**
     * Twilio Chat's ConnectionState also has states such as CONNECTING and DISCONNECTED; this stub
     * reports only CONNECTED, once after create.
     */
    public enum ConnectionState {
        CONNECTED
    }
}
