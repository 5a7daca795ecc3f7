// Part of the Firebase Functions stand-in: the video-streaming accounts behind the callables.
// tikiLogin gives each signed-in user (by Firebase uid) a numeric user id and an API key, the same
// on every later call; tikiGrantPermission grants a user id (as the app sends it: that number as a
// String) a live-event channel. The video-streaming HTTP stand-in reads keys and grants here.
package com.google.firebase.functions;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class StreamingAccounts {
    private static final Map<String, String> keysByUid = new HashMap<>();
    private static final Map<String, Integer> userIdsByKey = new HashMap<>();
    private static final Map<Integer, Set<String>> channelsByUserId = new HashMap<>();

    private StreamingAccounts() {
    }

    /** The key was issued by tikiLogin. */
    public static synchronized boolean isIssued(String apiAuthKey) {
        return userIdsByKey.containsKey(apiAuthKey);
    }

    /** The user of the key was granted the channel by tikiGrantPermission. */
    public static synchronized boolean hasAccess(String apiAuthKey, String channelId) {
        Set<String> channels = channelsByUserId.get(userIdsByKey.get(apiAuthKey));
        return channels != null && channels.contains(channelId);
    }

    /** tikiLogin {id: uid, email} -> {status, id, api_auth_key}. */
    static synchronized HashMap<String, Object> login(Object uid) {
        if (uid == null) throw new IllegalArgumentException("INVALID_ARGUMENT: id is required");
        String key = keysByUid.get(uid.toString());
        if (key == null) {
            key = UUID.randomUUID().toString();
            keysByUid.put(uid.toString(), key);
            userIdsByKey.put(key, userIdsByKey.size() + 1);
        }
        HashMap<String, Object> answer = new HashMap<>();
        answer.put("status", 200);
        answer.put("id", userIdsByKey.get(key));
        answer.put("api_auth_key", key);
        return answer;
    }

    /** tikiGrantPermission {user_id, channel_id} -> {status}: 200, or 404 for an unknown user id. */
    static synchronized HashMap<String, Object> grant(Object userId, Object channelId) {
        HashMap<String, Object> answer = new HashMap<>();
        answer.put("status", 404);
        for (Integer id : userIdsByKey.values()) {
            if (id.toString().equals(String.valueOf(userId))) {
                channelsByUserId.computeIfAbsent(id, unused -> new HashSet<>()).add(String.valueOf(channelId));
                answer.put("status", 200);
            }
        }
        return answer;
    }
}
