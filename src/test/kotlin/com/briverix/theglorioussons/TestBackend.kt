package com.briverix.theglorioussons

import com.briverix.stubserver.BackendServer
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/**
 * Test helper: starts the local stand-in server once for the test JVM and points the app's base
 * URLs at it. Each test class runs in a JVM of its own (surefire reuseForks=false), so the
 * stand-ins' in-memory state starts empty per class.
 */
object TestBackend {

    private var server: BackendServer? = null

    fun start(): BackendServer = server ?: BackendServer.start(0).also {
        server = it
        System.setProperty("chat.token.base.url", it.baseUrl)
        System.setProperty("video.streaming.base.url", it.baseUrl)
    }

    /** Runs the main looper until nothing is left to do now, letting [seconds] of clock time pass. */
    fun idle(seconds: Long = 0) {
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS)
        ShadowLooper.idleMainLooper()
    }

    /** Waits (up to [timeoutMs]) for work on other threads, such as HTTP calls, while idling the main looper. */
    fun awaitIdle(timeoutMs: Long = 3000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
        ShadowLooper.idleMainLooper()
    }

    /**
     * Creates an email account through the Auth stand-in (which signs it in) and stores its
     * profile document in Firestore's `profiles`, as a sign-up leaves them; returns the uid.
     */
    fun signUp(email: String, username: String, name: String = username, password: String = "secret1",
               extra: Map<String, Any?> = emptyMap()): String {
        val task = FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, password)
        idle()
        val uid = task.result.user.uid
        val profile = hashMapOf<String, Any?>("id" to uid, "name" to name, "username" to username,
            "email" to email, "qrCode" to uid)
        profile.putAll(extra)
        FirebaseFirestore.getInstance().collection("profiles").document(uid).set(profile, SetOptions.merge())
        idle()
        return uid
    }
}
