package com.briverix.theglorioussons.util

import com.briverix.theglorioussons.chat.BlackBoxChatClient
import com.briverix.theglorioussons.data.BadgesRepository
import com.briverix.theglorioussons.data.MediaRepository
import com.briverix.theglorioussons.data.ProfileRepository
import com.briverix.theglorioussons.data.local.pref.ChatUnconsumedMessagesPref
import com.facebook.login.LoginManager
import com.google.firebase.auth.FirebaseAuth
import io.realm.Realm

/**
 * Signs the user out: Firebase and Facebook sessions end, the chat client stops receiving pushes
 * and shuts down, and the user's cached profile, stamps, media and unread marks are cleared.
 */
class LogoutUtils(
    private val blackBoxChatClient: BlackBoxChatClient,
    private val profileRepository: ProfileRepository,
    private val badgesRepository: BadgesRepository,
    private val mediaRepository: MediaRepository,
    private val chatUnconsumedMessagesPref: ChatUnconsumedMessagesPref
) {

    fun logOut() {
        FirebaseAuth.getInstance().signOut()
        LoginManager.getInstance().logOut()
        blackBoxChatClient.unregisterFcmTokenAndShutdown()
        val realm = Realm.getDefaultInstance()
        try {
            profileRepository.deleteProfile(realm, false)
            badgesRepository.deleteBadges(realm)
            mediaRepository.deleteMedia(realm)
        } finally {
            realm.close()
        }
        chatUnconsumedMessagesPref.saveUnconsumedChannelSids(emptyList())
    }
}
