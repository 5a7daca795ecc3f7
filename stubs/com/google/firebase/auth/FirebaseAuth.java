// Stand-in for Firebase Authentication: email/password and Facebook accounts kept in memory for
// the process, with one signed-in user.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Unlike Firebase's abstract FirebaseUser, each account here is a concrete FirebaseUser with three
 * fixed fields.
 */
public class FirebaseAuth {
    private static FirebaseAuth instance;

    private final Map<String, FirebaseUser> usersByEmail = new HashMap<>();
    private final Map<String, String> passwordsByUid = new HashMap<>();
    private final Map<String, FirebaseUser> usersByFacebookToken = new HashMap<>();
    private FirebaseUser currentUser;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public synchronized String getUid() {
        return currentUser == null ? null : currentUser.getUid();
    }

    /** Fails on a taken email or a password shorter than 6 characters; signs the new user in. */
    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        String key = email.trim().toLowerCase(Locale.ROOT);
        if (usersByEmail.containsKey(key)) {
            // Firebase fails these cases with typed exceptions such as
            // FirebaseAuthUserCollisionException or FirebaseAuthWeakPasswordException; this stub
            // uses plain Exception, so only the message tells the cases apart.
            return failure("The email address is already in use by another account.");
        }
        if (password.length() < 6) {
            return failure("The given password is invalid. [ Password should be at least 6 characters ]");
        }
        // There is no email format check here, unlike Firebase, which rejects a malformed address.
        FirebaseUser user = new FirebaseUser(newUid(), email.trim(), null);
        usersByEmail.put(key, user);
        passwordsByUid.put(user.getUid(), password);
        return signIn(user);
    }

    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        FirebaseUser user = usersByEmail.get(email.trim().toLowerCase(Locale.ROOT));
        if (user == null) {
            return failure("There is no user record corresponding to this identifier. The user may have been deleted.");
        }
        if (!password.equals(passwordsByUid.get(user.getUid()))) {
            return failure("The password is invalid or the user does not have a password.");
        }
        return signIn(user);
    }

    /** No mail leaves this process; an unknown email fails as it does on the server. */
    public synchronized Task<Void> sendPasswordResetEmail(String email) {
        if (!usersByEmail.containsKey(email.trim().toLowerCase(Locale.ROOT))) {
            return failure("There is no user record corresponding to this identifier. The user may have been deleted.");
        }
        return Tasks.forResult(null);
    }

    /** Signs in the one account of the credential's Facebook token, created on its first use. */
    public synchronized Task<AuthResult> signInWithCredential(AuthCredential credential) {
        // Any token string is accepted; Firebase verifies the Facebook token with the server.
        FirebaseUser user = usersByFacebookToken.get(credential.token);
        if (user == null) {
            user = new FirebaseUser(newUid(), null, null);
            usersByFacebookToken.put(credential.token, user);
        }
        return signIn(user);
    }

    public synchronized void signOut() {
        currentUser = null;
    }

    private Task<AuthResult> signIn(FirebaseUser user) {
        currentUser = user;
        return Tasks.forResult(new AuthResult(user));
    }

    private static <T> Task<T> failure(String message) {
        return Tasks.forException(new Exception(message));
    }

    private static String newUid() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 28);
    }
}
