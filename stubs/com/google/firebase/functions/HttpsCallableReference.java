// Stand-in for Firebase Functions' HttpsCallableReference: calls tikiLogin or tikiGrantPermission in process.
package com.google.firebase.functions;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;

public class HttpsCallableReference {
    private final String name;

    HttpsCallableReference(String name) {
        this.name = name;
    }

    /** data is the map of arguments; the answer is a HashMap whose numbers are Integers. */
    public Task<HttpsCallableResult> call(Object data) {
        Map<?, ?> arguments = (Map<?, ?>) data;
        try {
            switch (name) {
                case "tikiLogin":
                    return Tasks.forResult(new HttpsCallableResult(StreamingAccounts.login(arguments.get("id"))));
                case "tikiGrantPermission":
                    return Tasks.forResult(new HttpsCallableResult(
                            StreamingAccounts.grant(arguments.get("user_id"), arguments.get("channel_id"))));
                default:
                    return Tasks.forException(new Exception("NOT_FOUND: no function " + name));
            }
        } catch (IllegalArgumentException e) {
            return Tasks.forException(e);
        }
    }
}
