/*
 * Keeps local copies of a public user's profile, and the shared catalog data shown with it, in
 * step with Firestore, and opens one-to-one chats with that user. Each set*Listener call attaches
 * a Firestore snapshot listener and answers every change by re-running the matching repository
 * sync into realm, while the remove* methods detach it. setPublicUserId must come before syncData,
 * setProfileListener and getProfile, because all three read that id. createAndJoinChannel finds or
 * creates a private channel named from both user ids and reports it once the current user is in
 * it.
 */
package com.briverix.theglorioussons.ui.publicprofile

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.briverix.theglorioussons.chat.BlackBoxChatClient
import com.briverix.theglorioussons.data.AlbumsRepository
import com.briverix.theglorioussons.data.BadgesRepository
import com.briverix.theglorioussons.data.ConcertsRepository
import com.briverix.theglorioussons.data.MediaRepository
import com.briverix.theglorioussons.data.MerchandiseRepository
import com.briverix.theglorioussons.data.ProfileRepository
import com.briverix.theglorioussons.data.RewardsRepository
import com.briverix.theglorioussons.data.model.ProfileModel
import com.briverix.theglorioussons.ui.base.BaseViewModel
import com.briverix.theglorioussons.util.chat.ChatStatusListener
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.QuerySnapshot
import com.twilio.chat.CallbackListener
import com.twilio.chat.Channel
import com.twilio.chat.Channels
import com.twilio.chat.ErrorInfo
import org.json.JSONObject

class PublicUserViewModel(
    private val badgesRepository: BadgesRepository,
    private val rewardsRepository: RewardsRepository,
    private val concertsRepository: ConcertsRepository,
    private val albumsRepository: AlbumsRepository,
    private val merchandiseRepository: MerchandiseRepository,
    private val mediaRepository: MediaRepository,
    private val profileRepository: ProfileRepository,
    private val blackBoxChatClient: BlackBoxChatClient
) : BaseViewModel() {

    /**
     * The handles are kept so the remove methods can detach them later; each set call overwrites
     * its handle, so pair every set with its remove before setting again.
     */
    private var badgesRegistration: ListenerRegistration? = null
    private var rewardsRegistration: ListenerRegistration? = null
    private var concertsRegistration: ListenerRegistration? = null
    private var albumsRegistration: ListenerRegistration? = null
    private var merchRegistration: ListenerRegistration? = null
    private var mediaRegistration: ListenerRegistration? = null
    private var profileRegistration: ListenerRegistration? = null

    /**
     * Holds the id of the viewed user, which is used as the Firestore profile document id and
     * passed to the profile repository.
     */
    private var publicUserId: String = ""

    private val profileLiveData: MutableLiveData<ProfileModel> = MutableLiveData()

    /**
     * Listener callbacks use the same realm, so detach them with the remove methods before the
     * view model is cleared.
     */
    override fun onCleared() {
        super.onCleared()

        realm.close()
    }

    fun setPublicUserId(publicUserId: String) {
        this.publicUserId = publicUserId
    }

    /**
     * Performs a single sync of all seven sources without waiting for changes; only the profile
     * sync depends on publicUserId.
     */
    fun syncData() {
        badgesRepository.syncBadgeData(realm)
        rewardsRepository.syncRewardData(realm)
        concertsRepository.syncConcertData(realm)
        albumsRepository.syncAlbumData(realm)
        merchandiseRepository.syncMerchData(realm)
        mediaRepository.syncMediaData(realm)
        profileRepository.syncPublicProfileData(realm, publicUserId)
    }

    /**
     * The snapshot itself is ignored: any change to the "stamps" collection triggers a full badge
     * resync, and an error calls onFailure with null instead.
     */
    fun setBadgesListener(onFailure: (Unit?) -> Unit) {
        val firebaseFirestore = FirebaseFirestore.getInstance()
        val collectionReference = firebaseFirestore.collection("stamps")
        badgesRegistration = collectionReference.addSnapshotListener(EventListener<QuerySnapshot> { _, exception ->
            if (exception != null) {
                onFailure(null)
            } else {
                badgesRepository.syncBadgeData(realm)
            }
        })
    }

    fun setRewardsListener(onFailure: (Unit?) -> Unit) {
        val firebaseFirestore = FirebaseFirestore.getInstance()
        val collectionReference = firebaseFirestore.collection("rewards")
        rewardsRegistration = collectionReference.addSnapshotListener(EventListener<QuerySnapshot> { _, exception ->
            if (exception != null) {
                onFailure(null)
            } else {
                rewardsRepository.syncRewardData(realm)
            }
        })
    }

    /**
     * Follows the same pattern as the badges listener: an error goes to onFailure and any other
     * event runs a full resync of its repository.
     */
    fun setConcertsListener(onFailure: (Unit?) -> Unit) {
        val firebaseFirestore = FirebaseFirestore.getInstance()
        val collectionReference = firebaseFirestore.collection("concerts")
        concertsRegistration = collectionReference.addSnapshotListener(EventListener<QuerySnapshot> { _, exception ->
            if (exception != null) {
                onFailure(null)
            } else {
                concertsRepository.syncConcertData(realm)
            }
        })
    }

    fun setAlbumsListener(onFailure: (Unit?) -> Unit) {
        val firebaseFirestore = FirebaseFirestore.getInstance()
        val collectionReference = firebaseFirestore.collection("albums")
        albumsRegistration = collectionReference.addSnapshotListener(EventListener<QuerySnapshot> { _, exception ->
            if (exception != null) {
                onFailure(null)
            } else {
                albumsRepository.syncAlbumData(realm)
            }
        })
    }

    fun setMerchListener(onFailure: (Unit?) -> Unit) {
        val firebaseFirestore = FirebaseFirestore.getInstance()
        val collectionReference = firebaseFirestore.collection("merch")
        merchRegistration = collectionReference.addSnapshotListener(EventListener<QuerySnapshot> { _, exception ->
            if (exception != null) {
                onFailure(null)
            } else {
                merchandiseRepository.syncMerchData(realm)
            }
        })
    }

    fun setMediaListener(onFailure: (Unit?) -> Unit) {
        val firebaseFirestore = FirebaseFirestore.getInstance()
        // The media repository is fed by the "feeds" collection.
        val collectionReference = firebaseFirestore.collection("feeds")
        mediaRegistration = collectionReference.addSnapshotListener(EventListener<QuerySnapshot> { _, exception ->
            if (exception != null) {
                onFailure(null)
            } else {
                mediaRepository.syncMediaData(realm)
            }
        })
    }

    fun setProfileListener(onFailure: (Unit?) -> Unit) {
        val firebaseFirestore = FirebaseFirestore.getInstance()
        // This listens to a single document rather than a collection, so it only fires for changes
        // to the viewed user's profile.
        val documentReference = firebaseFirestore.collection("profiles").document(publicUserId)
        profileRegistration = documentReference.addSnapshotListener(EventListener<DocumentSnapshot> { _, exception ->
            if (exception != null) {
                onFailure(null)
            } else {
                profileRepository.syncPublicProfileData(realm, publicUserId)
            }
        })
    }

    /**
     * Each remove returns null and does nothing when its listener was never set.
     */
    fun removeBadgesListener() = badgesRegistration?.remove()

    fun removeRewardsListener() = rewardsRegistration?.remove()

    fun removeConcertsListener() = concertsRegistration?.remove()

    fun removeAlbumsListener() = albumsRegistration?.remove()

    fun removeMerchListener() = merchRegistration?.remove()

    fun removeMediaListener() = mediaRegistration?.remove()

    fun removeProfileListener() = profileRegistration?.remove()

    fun deleteProfile() {
        profileRepository.deleteProfile(realm, true)
    }

    /**
     * Loads the current user's profile, then searches the subscribed channels for the one named
     * after both ids. If it finds one, the callback fires at once. Otherwise it builds a new
     * channel, but only if the profile has both a name and an id. If the profile or the channel
     * list is null, onJoinedChannel is never called.
     */
    fun createAndJoinChannel(to: String, toId: String, toPhoto: String?, toVerified: Boolean, onJoinedChannel: (Channel) -> Unit) {
        profileRepository.getProfile(realm, false) { profile ->
            profile?.let {
                blackBoxChatClient.getChannels()?.let { channels ->
                    val existingChannel = doesChannelExist(channels.subscribedChannels, profile.id, toId)
                    existingChannel?.let {
                        onJoinedChannel.invoke(it)
                    }
                    if (existingChannel == null) {
                        val from = profile.name
                        val fromId = profile.id
                        if (from != null && fromId != null) {
                            buildChannel(channels, from, fromId, profile.photoPath, profile.verified, to, toId, toPhoto, toVerified, onJoinedChannel)
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds a private channel whose unique name is the ordered id pair and whose friendly name is
     * the plain concatenation of both names. The attributes are keyed by each user's id. For
     * fromId "b" and toId "a", the keys are "b-photo", "b-name", "a-photo" and "a-name", plus
     * "b-verified" and "a-verified" when those flags are true.
     */
    private fun buildChannel(
        channels: Channels, from: String, fromId: String, fromPhoto: String?, fromVerified: Boolean,
        to: String, toId: String, toPhoto: String?, toVerified: Boolean, onJoinedChannel: (Channel) -> Unit
    ) {
        val channelBuilder = channels.channelBuilder()
        channelBuilder?.withFriendlyName(from + to)
        channelBuilder?.withUniqueName(computeChannelUniqueName(fromId, toId))
        channelBuilder?.withType(Channel.ChannelType.PRIVATE)
        val jsonObject = JSONObject()
        jsonObject.accumulate(fromId + "-photo", fromPhoto)
        jsonObject.accumulate(fromId + "-name", from)
        // The verified key is only added when the flag is true and is absent otherwise.
        if (fromVerified) jsonObject.accumulate(fromId + "-verified", "verified")
        jsonObject.accumulate(toId + "-photo", toPhoto)
        jsonObject.accumulate(toId + "-name", to)
        if (toVerified) jsonObject.accumulate(toId + "-verified", "verified")
        channelBuilder?.withAttributes(jsonObject)
        // Creation is asynchronous. On error, the message is logged and onJoinedChannel is never
        // invoked.
        channelBuilder?.build(object: CallbackListener<Channel>() {
            override fun onSuccess(channel: Channel) {

                // The callback waits for the join to succeed, not just for the channel to be
                // created.
                channel.join(ChatStatusListener({
                    onJoinedChannel.invoke(channel)
                }))
                // The invite is sent right after the join request, without waiting for the join to
                // complete.
                channel.members?.inviteByIdentity(toId, ChatStatusListener())
            }

            override fun onError(errorInfo: ErrorInfo) {
                Log.e(PublicUserActivity::class.java.simpleName, errorInfo.message)
            }
        })
    }

    /**
     * Scans the list linearly and returns the first channel whose unique name matches the computed
     * pair name. It returns null for a null id, a null list or no match.
     */
    private fun doesChannelExist(channelList: List<Channel>?, fromId: String?, toId: String): Channel? {
        fromId?.let {
            channelList?.let {
                for (channel in channelList) {
                    val channelName: String? = channel.uniqueName
                    if (channelName != null && channelName == computeChannelUniqueName(fromId, toId)) {
                        return channel
                    }
                }
            }
        }
        return null
    }

    // Orders the two ids so both participants derive the same channel name
    private fun computeChannelUniqueName(fromId: String, toId: String): String {
        return when {
            // compareTo orders strings by UTF-16 character values, so both sides of "u7" and "a2"
            // give "a2-u7", and "10" sorts before "9". Equal ids give just the id itself.
            fromId.compareTo(toId) < 0 -> fromId + "-" + toId
            fromId.compareTo(toId) > 0 -> toId + "-" + fromId
            else -> fromId
        }
    }

    /**
     * The lookup uses a callback and postValue, so the result may be delivered from a background
     * thread; observers receive it through getProfileLiveData.
     */
    fun getProfile() {
        profileRepository.getProfileById(publicUserId) { profile ->
            profileLiveData.postValue(profile)
        }
    }

    /**
     * Exposes the mutable holder as read-only LiveData, so only this class can publish profiles.
     */
    fun getProfileLiveData(): LiveData<ProfileModel> = profileLiveData
}
