// Stand-in for Twilio Chat's ChatClientListener: client-wide events, on the main looper.
package com.twilio.chat;

/**
 * Lacks Twilio Chat's onError, onUserUpdated and notification callbacks.
 */
public interface ChatClientListener {

    void onChannelJoined(Channel channel);

    void onChannelInvited(Channel channel);

    void onChannelAdded(Channel channel);

    void onChannelUpdated(Channel channel, Channel.UpdateReason reason);

    void onChannelDeleted(Channel channel);

    void onChannelSynchronizationChange(Channel channel);

    void onClientSynchronization(ChatClient.SynchronizationStatus status);

    void onConnectionStateChange(ChatClient.ConnectionState state);

    void onTokenAboutToExpire();

    void onTokenExpired();
}
