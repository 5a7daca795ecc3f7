/*
 * MainViewModel keeps local Realm data in step with Firestore collections and works out the state
 * of a live event for the main screen. Each set…Listener call attaches a Firestore snapshot
 * listener. A snapshot with no error only triggers the matching repository's sync into realm, and
 * the stored registration lets the matching remove…Listener detach it. The live-event methods ask
 * LiveEventRepository for the current event and, for numeric event ids, fetch channel details
 * inside viewModelScope. They store the result in currentLiveEvent and post flags to LiveData that
 * the UI reads through the getters at the bottom. setIsBetaUser should run before these fetches
 * because each one passes isBetaUser to the repository, and openLiveEvent only yields media info
 * after a fetch has stored an event.
 */
package com.briverix.theglorioussons.ui.main

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.briverix.theglorioussons.data.AlbumsRepository
import com.briverix.theglorioussons.data.BadgesRepository
import com.briverix.theglorioussons.data.ConcertsRepository
import com.briverix.theglorioussons.data.LiveEventRepository
import com.briverix.theglorioussons.data.MediaRepository
import com.briverix.theglorioussons.data.MerchandiseRepository
import com.briverix.theglorioussons.data.ProfileRepository
import com.briverix.theglorioussons.data.RewardsRepository
import com.briverix.theglorioussons.data.VideoStreamingRepository
import com.briverix.theglorioussons.data.local.MediaModel
import com.briverix.theglorioussons.data.model.LiveEventModel
import com.briverix.theglorioussons.data.model.LiveVideoType
import com.briverix.theglorioussons.data.model.ProfileModel
import com.briverix.theglorioussons.data.remote.response.VideoStreamingChannelDetails
import com.briverix.theglorioussons.ui.base.BaseViewModel
import com.briverix.theglorioussons.util.VIDEO_TYPE
import com.briverix.theglorioussons.util.isInteger
import com.briverix.theglorioussons.util.isNotNullNorEmpty
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.functions.ktx.functions
import com.google.firebase.ktx.Firebase
import kotlinx.coroutines.launch

/**
 * Every repository receives the same realm, either in sync calls or in profile reads, and the
 * streaming repository is only reached through getVideoStreamingChannelDetails.
 */
class MainViewModel(
    private val badgesRepository: BadgesRepository,
    private val rewardsRepository: RewardsRepository,
    private val concertsRepository: ConcertsRepository,
    private val albumsRepository: AlbumsRepository,
    private val merchandiseRepository: MerchandiseRepository,
    private val mediaRepository: MediaRepository,
    private val profileRepository: ProfileRepository,
    private val liveEventRepository: LiveEventRepository,
    private val videoStreamingRepository: VideoStreamingRepository
) : BaseViewModel() {

    /**
     * Registration handles stay null until their set…Listener call runs, so each remove…Listener
     * is a no-op that returns null before then.
     */
    private var badgesRegistration: ListenerRegistration? = null
    private var merchRegistration: ListenerRegistration? = null
    private var mediaRegistration: ListenerRegistration? = null
    private var profileRegistration: ListenerRegistration? = null
    private var liveEventRegistration: ListenerRegistration? = null

    private var rewardsRegistration: ListenerRegistration? = null
    private var concertsRegistration: ListenerRegistration? = null
    private var albumsRegistration: ListenerRegistration? = null

    /**
     * Mutable backing fields are posted from callbacks with postValue and exposed only as LiveData
     * through the getters below.
     */
    private val profileLiveData = MutableLiveData<ProfileModel>()
    private val ongoingLiveEventLiveData = MutableLiveData<Boolean>()
    private val liveEventInfoLiveData = MutableLiveData<MediaModel>()
    private val hasAccessToLiveVideoLiveData = MutableLiveData<Boolean>()
    private val initialAccessToLiveVideoLiveData = MutableLiveData<Boolean>()
    private val priceTierLiveData = MutableLiveData<LiveVideoType>()
    /**
     * Starts as false so observers get a value before any payment has completed; only
     * onPaymentDone ever posts true.
     */
    private val showWaitingMessageLiveData = MutableLiveData(false)
    private val liveEventChatLiveData = MutableLiveData<Boolean>()
    private val liveEventChatOnlyLiveData = MutableLiveData<LiveEventChatOnlyModel>()

    /**
     * Holds the last event resolved by any fetch and is replaced on each resolution. eventUrl is
     * null for chat-only events and is the HLS address, or an empty string, otherwise.
     */
    private var currentLiveEvent: LiveEventModel? = null

    /**
     * Public and written by onLiveButtonClicked so the screen can tell whether the last live
     * request came from a click or a deep link.
     */
    var liveButtonClickedState = false

    /**
     * Passed to every fetchLiveEvents call and also posted as the chat flag, so it must be set
     * before those calls to take effect.
     */
    private var isBetaUser = false

    override fun onCleared() {
        super.onCleared()
        // Closes the Realm obtained through realm when the ViewModel is cleared.
        realm.close()
    }

    fun setIsBetaUser(isBetaUser: Boolean) {
        this.isBetaUser = isBetaUser
    }

    /**
     * One-shot sync of every repository into realm. The profile is skipped when no Firebase user
     * is signed in, because it needs the uid.
     */
    fun syncData() {
        badgesRepository.syncBadgeData(realm)
        rewardsRepository.syncRewardData(realm)
        concertsRepository.syncConcertData(realm)
        albumsRepository.syncAlbumData(realm)
        merchandiseRepository.syncMerchData(realm)
        mediaRepository.syncMediaData(realm)
        val firebaseAuth = FirebaseAuth.getInstance()

        firebaseAuth.currentUser?.uid?.let {
            profileRepository.syncProfileData(realm, it)
        }
    }

    /**
     * The snapshot contents are ignored and the "stamps" collection only acts as a trigger to
     * re-sync badges. Calling this again replaces the stored handle, so removeBadgesListener then
     * detaches only the newest listener.
     */
    fun setBadgesListener(onFailure: (Unit?) -> Unit) {
        val firebaseFirestore = FirebaseFirestore.getInstance()
        val stampCollectionRef = firebaseFirestore.collection("stamps")

        badgesRegistration = stampCollectionRef.addSnapshotListener { _, error ->

            if (error != null) {
                // The callback takes Unit? and is always given null, so it carries no error detail
                // and only signals that a failure happened.
                onFailure(null)
            } else {
                badgesRepository.syncBadgeData(realm)
            }

        }
    }

    /**
     * Same trigger pattern as badges, driven by the "rewards" collection.
     */
    fun setRewardsListener(onFailure: (Unit?) -> Unit) {
        val firebaseFirestore = FirebaseFirestore.getInstance()
        val rewardsCollectionRef = firebaseFirestore.collection("rewards")

        rewardsRegistration = rewardsCollectionRef.addSnapshotListener { _, error ->

            if (error != null) {
                onFailure(null)
            } else {
                rewardsRepository.syncRewardData(realm)
            }

        }
    }

    /**
     * Same trigger pattern, driven by the "concerts" collection.
     */
    fun setConcertsListener(onFailure: (Unit?) -> Unit) {
        val firebaseFirestore = FirebaseFirestore.getInstance()
        val concertsCollectionRef = firebaseFirestore.collection("concerts")

        concertsRegistration = concertsCollectionRef.addSnapshotListener { _, error ->

            if (error != null) {
                onFailure(null)
            } else {
                concertsRepository.syncConcertData(realm)
            }

        }
    }

    /**
     * Same trigger pattern, driven by the "albums" collection.
     */
    fun setAlbumsListener(onFailure: (Unit?) -> Unit) {
        val firebaseFirestore = FirebaseFirestore.getInstance()
        val albumsCollectionRef = firebaseFirestore.collection("albums")

        albumsRegistration = albumsCollectionRef.addSnapshotListener { _, error ->

            if (error != null) {
                onFailure(null)
            } else {
                albumsRepository.syncAlbumData(realm)
            }

        }
    }

    /**
     * Same trigger pattern, driven by the "merch" collection and syncing merchandise.
     */
    fun setMerchListener(onFailure: (Unit?) -> Unit) {
        val firebaseFirestore = FirebaseFirestore.getInstance()
        val merchCollectionRef = firebaseFirestore.collection("merch")

        merchRegistration = merchCollectionRef.addSnapshotListener { _, error ->

            if (error != null) {
                onFailure(null)
            } else {
                merchandiseRepository.syncMerchData(realm)
            }

        }
    }

    /**
     * Same trigger pattern, but the collection watched is "feeds" and it drives the media sync.
     */
    fun setMediaListener(onFailure: (Unit?) -> Unit) {
        val firebaseFirestore = FirebaseFirestore.getInstance()
        val mediaCollectionRef = firebaseFirestore.collection("feeds")

        mediaRegistration = mediaCollectionRef.addSnapshotListener { _, error ->

            if (error != null) {
                onFailure(null)
            } else {
                mediaRepository.syncMediaData(realm)
            }

        }
    }

    /**
     * Returns null and registers nothing when no user is signed in; otherwise it returns Unit and
     * watches only that user's profile document.
     */
    fun setProfileListener(onFailure: (Unit?) -> Unit): Unit? {
        val firebaseAuth = FirebaseAuth.getInstance()

        return firebaseAuth.currentUser?.uid?.let { userId ->
            val firebaseFirestore = FirebaseFirestore.getInstance()

            profileRegistration = firebaseFirestore.collection("profiles").document(userId)
                .addSnapshotListener { _, error ->

                    if (error != null) {
                        onFailure(null)
                    } else {

                        // The uid is read again when the snapshot arrives, so a user who signed
                        // out in the meantime gets no sync. Afterwards getProfile posts the
                        // refreshed profile.
                        FirebaseAuth.getInstance().currentUser?.uid?.let { userId ->
                            profileRepository.syncProfileData(realm, userId)
                            getProfile()
                        }

                    }
                }
        }
    }

    /**
     * Chat-only events skip the streaming service entirely: they get a null URL and both the
     * initial-access and ongoing flags are posted true. Other events need an integer event id
     * before channel details are requested.
     */
    fun setLiveEventListener(authKey: String) {
        liveEventRepository.fetchLiveEvents(isBetaUser) { liveEventModel ->
            if (liveEventModel?.isLiveChatOnly == true) {
                currentLiveEvent = LiveEventModel(
                    liveEventModel.eventName,
                    null,
                    liveEventModel.eventDate,
                    liveEventModel.eventId,
                    liveEventModel.priceTier,
                    liveEventModel.chatChannelId,
                    liveEventModel.isLiveChatOnly
                )
                initialAccessToLiveVideoLiveData.postValue(true)
                ongoingLiveEventLiveData.postValue(true)
            } else {
                // For example, eventId "1234" passes isInteger and becomes channel 1234, while a
                // null or non-numeric id posts false to both flags.
                val tikiId = liveEventModel?.eventId
                if (liveEventModel == null || tikiId == null || !tikiId.isInteger()) {
                    ongoingLiveEventLiveData.postValue(false)
                    initialAccessToLiveVideoLiveData.postValue(false)
                } else {
                    getVideoStreamingChannelDetails(
                        tikiId.toInt(),
                        authKey,
                        { channelDetails ->
                            currentLiveEvent = LiveEventModel(
                                liveEventModel.eventName,
                                channelDetails?.videoStreamingSource?.hls.orEmpty(),
                                liveEventModel.eventDate,
                                liveEventModel.eventId,
                                liveEventModel.priceTier,
                                liveEventModel.chatChannelId,
                                liveEventModel.isLiveChatOnly
                            )
                            // Null channel details post null to both flags. A request failure only
                            // logs, leaving both LiveData values unchanged.
                            ongoingLiveEventLiveData.postValue(channelDetails?.live)

                            initialAccessToLiveVideoLiveData.postValue(channelDetails?.hasAccess)
                        },
                        { code, message ->
                            Log.e(
                                MainViewModel::class.java.simpleName,
                                "setLiveEventListener: code = $code, message = $message"
                            )
                        })
                }
            }
        }
    }

    /**
     * A non-empty uid fetches the profile by id and posts the callback value as is. An empty uid
     * or no signed-in user falls back to the profile stored in realm, which is posted only when
     * non-null.
     */
    fun getProfile() {
        val firebaseAuth = FirebaseAuth.getInstance()
        val userId = firebaseAuth.currentUser?.uid

        if (userId != null) {
            if (userId != "") {
                profileRepository.getProfileById(userId) {
                    profileLiveData.postValue(it)
                }
            } else {
                profileRepository.getProfile(realm, false) {
                    it?.let { it1 -> profileLiveData.postValue(it1) }
                }
            }
        } else {
            profileRepository.getProfile(realm, false) {
                it?.let { it1 -> profileLiveData.postValue(it1) }
            }
        }
    }

    /**
     * Builds a video MediaModel from the stored event's date, name and URL; for a chat-only event
     * that URL is null. With no stored event it posts false to the ongoing flag instead.
     */
    fun openLiveEvent() {
        if (currentLiveEvent != null) {
            val mediaModel = MediaModel(
                null,
                currentLiveEvent!!.eventDate,
                null,
                null,
                null,
                currentLiveEvent!!.eventName,
                VIDEO_TYPE,
                null,
                null,
                currentLiveEvent!!.eventUrl
            )
            liveEventInfoLiveData.postValue(mediaModel)
        } else {
            ongoingLiveEventLiveData.postValue(false)
        }
    }

    /**
     * Follows the same branches as setLiveEventListener, but non-chat results go to
     * hasAccessToLiveVideoLiveData rather than the initial-access flag. The chat-only branch still
     * posts initial access true.
     */
    fun checkIfLiveEventIsOngoing(authKey: String) {
        liveEventRepository.fetchLiveEvents(isBetaUser) { liveEventModel ->
            if (liveEventModel?.isLiveChatOnly == true) {
                currentLiveEvent = LiveEventModel(
                    liveEventModel.eventName,
                    null,
                    liveEventModel.eventDate,
                    liveEventModel.eventId,
                    liveEventModel.priceTier,
                    liveEventModel.chatChannelId,
                    liveEventModel.isLiveChatOnly
                )
                initialAccessToLiveVideoLiveData.postValue(true)
                ongoingLiveEventLiveData.postValue(true)
            } else {
                val tikiId = liveEventModel?.eventId
                if (liveEventModel == null || tikiId == null || !tikiId.isInteger()) {
                    ongoingLiveEventLiveData.postValue(false)
                    hasAccessToLiveVideoLiveData.postValue(false)
                } else {
                    getVideoStreamingChannelDetails(
                        tikiId.toInt(),
                        authKey,
                        { channelDetails ->
                            currentLiveEvent = LiveEventModel(
                                liveEventModel.eventName,
                                channelDetails?.videoStreamingSource?.hls.orEmpty(),
                                liveEventModel.eventDate,
                                liveEventModel.eventId,
                                liveEventModel.priceTier,
                                liveEventModel.chatChannelId,
                                liveEventModel.isLiveChatOnly
                            )
                            ongoingLiveEventLiveData.postValue(channelDetails?.live)
                            hasAccessToLiveVideoLiveData.postValue(channelDetails?.hasAccess)
                        },
                        { code, message ->
                            Log.e(
                                MainViewModel::class.java.simpleName,
                                "checkIfLiveEventIsOngoing: code = $code, message = $message"
                            )
                        })
                }
            }
        }
    }

    /**
     * Deep links reuse the click path, so they also overwrite liveButtonClickedState.
     */
    fun onOpenLiveEventFromDeepLink(liveButtonClicked: Boolean, authKey: String?) {
        onLiveButtonClicked(liveButtonClicked, authKey)
    }

    /**
     * The chat-only branch posts the event name and beta flag for the chat screen and marks the
     * event ongoing, without touching any access flag.
     */
    fun onLiveButtonClicked(liveButtonClicked: Boolean, authKey: String?) {
        liveButtonClickedState = liveButtonClicked

        liveEventRepository.fetchLiveEvents(isBetaUser) { liveEventModel ->
            if (liveEventModel?.isLiveChatOnly == true) {
                currentLiveEvent = LiveEventModel(
                    liveEventModel.eventName,
                    null,
                    liveEventModel.eventDate,
                    liveEventModel.eventId,
                    liveEventModel.priceTier,
                    liveEventModel.chatChannelId,
                    liveEventModel.isLiveChatOnly
                )
                liveEventChatOnlyLiveData.postValue(
                    LiveEventChatOnlyModel(liveEventModel.eventName, isBetaUser))
                ongoingLiveEventLiveData.postValue(true)
            } else {
                val tikiId = liveEventModel?.eventId
                if (liveEventModel == null || tikiId == null || !tikiId.isInteger()) {
                    ongoingLiveEventLiveData.postValue(false)
                    hasAccessToLiveVideoLiveData.postValue(false)
                } else {
                    // When authKey fails isNotNullNorEmpty, nothing is posted for a numeric event,
                    // so observers keep their previous values.
                    if(authKey.isNotNullNorEmpty()) {
                        getVideoStreamingChannelDetails(
                            tikiId.toInt(),
                            authKey!!,
                            { channelDetails ->
                                currentLiveEvent = LiveEventModel(
                                    liveEventModel.eventName,
                                    channelDetails?.videoStreamingSource?.hls.orEmpty(),
                                    liveEventModel.eventDate,
                                    liveEventModel.eventId,
                                    liveEventModel.priceTier,
                                    liveEventModel.chatChannelId,
                                    liveEventModel.isLiveChatOnly
                                )
                                // Posts the beta flag as the chat flag; the ongoing flag is not
                                // posted on this path.
                                liveEventChatLiveData.postValue(isBetaUser)
                                hasAccessToLiveVideoLiveData.postValue(channelDetails?.hasAccess)

                                // Tier 1 maps to LIVE_1 and tier 2 to LIVE_2. Any other tier
                                // value, such as 0 or 5, falls through to LIVE_3.
                                when (liveEventModel.priceTier) {
                                    1L -> priceTierLiveData.postValue(LiveVideoType.LIVE_1)
                                    2L -> priceTierLiveData.postValue(LiveVideoType.LIVE_2)
                                    else -> priceTierLiveData.postValue(LiveVideoType.LIVE_3)
                                }
                            },
                            { code, message ->
                                Log.e(
                                    MainViewModel::class.java.simpleName,
                                    "onLiveButtonClicked: code = $code, message = $message"
                                )
                            })
                    }
                }
            }
        }
    }


    /**
     * Runs only for an event whose id is an integer string. The channel details are fetched but
     * not used; their success callback triggers the permission grant with the id in string form.
     */
    fun onPaymentDone(userId: String, authKey: String) {

        liveEventRepository.fetchLiveEvents(isBetaUser) { liveEventModel ->
            val tikiId = liveEventModel?.eventId
            if (tikiId?.isInteger() == true) {
                getVideoStreamingChannelDetails(
                    tikiId.toInt(),
                    authKey,
                    {
                        grantPermissionTikiUser(userId, tikiId)
                            .addOnCompleteListener {
                                if (it.isSuccessful) {
                                    val result = it.result
                                    // The waiting message appears only when the grant task
                                    // succeeded and the status it extracted is exactly 200; any
                                    // other status or a failed task posts nothing.
                                    if (result != null && result == 200) {
                                        showWaitingMessageLiveData.postValue(true)
                                    }
                                }
                            }
                    },
                    { code, message ->
                        Log.e(
                            MainViewModel::class.java.simpleName,
                            "onPaymentDone: code = $code, message = $message"
                        )
                    })
            }
        }
    }

    /**
     * Runs the repository call in viewModelScope, so it is cancelled when the ViewModel is
     * cleared. The caller's onFailure goes straight to the repository, and onSuccess is then
     * called with whatever the repository returns, null included, so every success handler must
     * accept null details.
     */
    private fun getVideoStreamingChannelDetails(
        tikiId: Int,
        authKey: String,
        onSuccess: (VideoStreamingChannelDetails?) -> Unit,
        onFailure: (Int?, String?) -> Unit
    ) {
        viewModelScope.launch {
            val channelDetails = videoStreamingRepository.getVideoStreamingChannelDetails(
                tikiId,
                authKey,
                onFailure
            )
            onSuccess.invoke(channelDetails)
        }
    }

    /**
     * Calls the Firebase callable function "tikiGrantPermission" with the user and channel ids,
     * then maps its response to an Int status.
     */
    private fun grantPermissionTikiUser(userId: String, channelId: String): Task<Int> {
        val functions = Firebase.functions

        val data = hashMapOf(
            "user_id" to userId,
            "channel_id" to channelId
        )

        return functions.getHttpsCallable("tikiGrantPermission")
            .call(data)
            .continueWith {
                // An exception from the cast, or from getValue when "status" is missing, makes the
                // continued task fail, so onPaymentDone's isSuccessful check filters it out.
                val result = it.result?.data as HashMap<String, Any>
                result.getValue("status") as Int
            }
    }

    /**
     * Each remove returns Unit, or null when no registration was stored. The handle is not cleared
     * afterwards, so a second call removes the same registration again.
     */
    fun removeBadgesListener() = badgesRegistration?.remove()

    fun removeRewardsListener() = rewardsRegistration?.remove()

    fun removeConcertsListener() = concertsRegistration?.remove()

    fun removeAlbumsListener() = albumsRegistration?.remove()

    fun removeMerchListener() = merchRegistration?.remove()

    fun removeMediaListener() = mediaRegistration?.remove()

    fun removeProfileListener() = profileRegistration?.remove()

    fun removeLiveEventListener() = liveEventRegistration?.remove()

    /**
     * The getters hand out read-only views, so only this ViewModel can post values.
     */
    fun getProfileLiveData(): LiveData<ProfileModel> = profileLiveData

    fun getOngoingLiveEventLiveData(): LiveData<Boolean> = ongoingLiveEventLiveData

    fun getLiveEventInfoLiveData(): LiveData<MediaModel> = liveEventInfoLiveData

    fun getHasAccessLiveVideoLiveData(): LiveData<Boolean> = hasAccessToLiveVideoLiveData

    fun getInitialAccessLiveVideoLiveData(): LiveData<Boolean> = initialAccessToLiveVideoLiveData

    fun getPriceTierLiveData(): LiveData<LiveVideoType> = priceTierLiveData

    fun getShowWaitingMessageLiveData(): LiveData<Boolean> = showWaitingMessageLiveData

    fun getLiveEventChatLiveData(): LiveData<Boolean> = liveEventChatLiveData

    fun getLiveEventChatOnlyLiveData(): LiveData<LiveEventChatOnlyModel> = liveEventChatOnlyLiveData
}
