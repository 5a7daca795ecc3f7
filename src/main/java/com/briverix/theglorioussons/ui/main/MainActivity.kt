/*
 * Runs the app's main screen: a bottom navigation bar that swaps cached tab fragments into one
 * container, a toolbar, a floating live button, and a media player that can be expanded, collapsed
 * to a control strip or turned full screen. onCreate wires click listeners, LiveData observers,
 * data listeners and local broadcast receivers once, and onResume re-checks profile, live-event
 * and player state. From then on, view-model LiveData drives most changes, such as opening the
 * profile tab when profile data arrives or opening the player as live when live-event info
 * arrives. Playback events flow from the media-player view model into the player views and a
 * notification that is rebuilt on every change. A live-ticket path builds a billing client,
 * queries one in-app product, launches the purchase flow and consumes the purchase before
 * reporting payment to the view model.
 */
package com.briverix.theglorioussons.ui.main

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ComponentCallbacks
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.graphics.PixelFormat
import android.graphics.PorterDuff
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.children
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetailsParams
import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.data.local.MediaModel
import com.briverix.theglorioussons.data.local.pref.ChatUnconsumedMessagesPref
import com.briverix.theglorioussons.data.local.pref.TikiUserPref
import com.briverix.theglorioussons.data.model.LiveVideoType
import com.briverix.theglorioussons.ui.base.MediaPlayerBaseActivity
import com.briverix.theglorioussons.ui.chat.ChatActivity
import com.briverix.theglorioussons.ui.livechat.LiveChatActivity
import com.briverix.theglorioussons.ui.main.collection.CollectionViewPagerFragment
import com.briverix.theglorioussons.ui.main.collection.reward.RewardsFragment
import com.briverix.theglorioussons.ui.main.live.LiveEventChatController
import com.briverix.theglorioussons.ui.main.live.LiveEventChatFragment
import com.briverix.theglorioussons.ui.main.media.MediaController
import com.briverix.theglorioussons.ui.main.media.MediaFragment
import com.briverix.theglorioussons.ui.main.mediaplayer.MediaPlayerNotificationRemoteView
import com.briverix.theglorioussons.ui.main.mediaplayer.MediaPlayerPlaylistAdapter
import com.briverix.theglorioussons.ui.main.mediaplayer.MediaPlayerView
import com.briverix.theglorioussons.ui.main.mediaplayer.MediaPlayerViewModel
import com.briverix.theglorioussons.ui.main.mediaplayer.VideoSurfaceView
import com.briverix.theglorioussons.ui.main.news.NewsFragment
import com.briverix.theglorioussons.ui.main.shop.ShopFragment
import com.briverix.theglorioussons.ui.profile.ProfileActivity
import com.briverix.theglorioussons.ui.webview.WebViewActivity
import com.briverix.theglorioussons.util.SeekBarScheduler
import com.briverix.theglorioussons.util.animateTranslationY
import com.briverix.theglorioussons.util.deeplink.DeepLinkHandler
import com.briverix.theglorioussons.util.getFormattedDate
import com.briverix.theglorioussons.util.hideKeyboard
import com.briverix.theglorioussons.util.isNotNullNorEmpty
import com.briverix.theglorioussons.util.loadImage
import com.briverix.theglorioussons.util.observeNonNull
import com.briverix.theglorioussons.util.player.milliSecondsToTimer
import com.briverix.theglorioussons.util.toast
import com.briverix.theglorioussons.util.ui.RelativeLayoutThatDetectsSoftKeyboard
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.reflect.KDeclarationContainer
import kotlinx.android.extensions.CacheImplementation
import kotlinx.android.extensions.ContainerOptions
import kotlinx.android.synthetic.main.activity_main.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.android.ext.android.getKoin
import org.koin.android.ext.android.inject
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

/**
 * The activity also serves as the view, navigation and media controller it hands to
 * RewardsFragment, so calls made by that fragment land in the overrides below.
 */
@Suppress("UNUSED")
// The collection's details views carry the same ids as the activity's own overlay, so synthetic
// views are not cached: each lookup finds the one on screen.
@ContainerOptions(cache = CacheImplementation.NO_CACHE)
class MainActivity :
    MediaPlayerBaseActivity<MainViewModel, MediaPlayerViewModel>(
        mainVmClazz = MainViewModel::class,
        mediaPlayerVmClazz = MediaPlayerViewModel::class
    ),
    MainActivityController.View,
    MainActivityController.Navigation,
    MediaController,
    RelativeLayoutThatDetectsSoftKeyboard.SoftKeyboardListener {

    // ===========================================
    // Companion object
    // ===========================================

    companion object {
        private val TAG = MainActivity::class.java.simpleName

        /**
         * Local broadcast actions and their boolean extras; each receiver acts only when its extra
         * is present and true.
         */
        const val EXTRA_UPDATE_TABS = "EXTRA_UPDATE_TABS"
        const val ACTION_UPDATE_TABS = "ACTION_UPDATE_TABS"
        const val EXTRA_CHANNEL_UPDATED = "EXTRA_CHANNEL_UPDATED"
        const val ACTION_NEW_MESSAGE = "Blackbox.ACTION_NEW_MESSAGE"

        /**
         * In-app product ids for the three live price tiers; HasAccessLiveVideoObserver maps
         * LiveVideoType values to these same strings.
         */
        private const val LIVE_VIDEO_1 = "live_video"
        private const val LIVE_VIDEO_2 = "live_video_2"
        private const val LIVE_VIDEO_3 = "live_video_3"

        /**
         * Bundle key under which onSaveInstanceState stores whether the media service was bound;
         * onRestoreInstanceState hands it back to the view model.
         */
        private const val SERVICE_STATUS = "SERVICE_STATUS"

        /**
         * Request code handed to the media-player view model together with the media data in
         * openMedia.
         */
        private const val ACTIVITY_TO_OPEN_REQUEST_CODE = 100
        /**
         * Seek step passed unchanged by the forward skip buttons and negated by the backward ones,
         * on both the control strip and the expanded player.
         */
        private const val SEEK_TO_VALUE = 15000
    }

    /**
     * Both prefs are resolved lazily through Koin on first access.
     */
    private val unconsumedMessagesPref by inject<ChatUnconsumedMessagesPref>()
    private val tikiUserPref by inject<TikiUserPref>()

    /**
     * Last play state seen by handleIsPlaying; handleMediaSkipped reuses it so the rebuilt
     * notification keeps the right play or pause status.
     */
    private var isPlaying = true

    /**
     * False from onSaveInstanceState until the next onRestoreInstanceState or onResume;
     * switchFragment passes it on as shouldSwitch, so navigations posted after the state is saved
     * are flagged not to switch.
     */
    private var shouldSwitchFragment = true

    /**
     * Filled in setupNavigationBarViews during onCreate, before anything can call
     * refreshNavigationBar.
     */
    private lateinit var navigationBarViews: ArrayList<ViewGroup>
    /**
     * Zero matches no item, so until a navigateTo call sets it, refreshNavigationBar paints every
     * item as unselected.
     */
    private var highlightedNavigationBarItemId: Int = 0
    /**
     * One fragment per tab, keyed by the fragment class name, so returning to a tab reuses the
     * same instance.
     */
    private val fragmentsMap: HashMap<String, Fragment?> = hashMapOf()
    /**
     * Album, concert, stamp and merch counts as strings, taken from the latest profile; null until
     * the first profile arrives.
     */
    private var itemsCountArray: Array<String>? = null

    /**
     * Set by openMedia and cleared when the ongoing-event LiveData reports false; it picks the
     * live or recorded variant of the timers, seek bars, skip buttons and notification layout.
     */
    private var isLiveEventOngoing = false

    /**
     * Assigned first in openMedia; the playlist click handler, skip handling and setupNotification
     * read it, so they may run only after some media has been opened.
     */
    private lateinit var mediaModel: MediaModel
    private var playlistAdapter: MediaPlayerPlaylistAdapter? = null
    private var mediaPlayerNotificationRemoteView: MediaPlayerNotificationRemoteView? = null

    /**
     * Title shown in the player and the notification; handleIsPlaying passes an empty string when
     * it is null, which updateNotification then leaves unset.
     */
    private var currentMediaTitle: String? = null

    // Chat
    internal lateinit var liveChatFragment: LiveEventChatFragment
    /**
     * Points at the same object as liveChatFragment; both are assigned together in
     * observeLiveEventChatLiveData.
     */
    internal lateinit var liveChatController: LiveEventChatController

    /**
     * Rebuilt by HasAccessLiveVideoObserver each time a purchase starts; queryOneTimeProducts and
     * handlePurchase use it, so they depend on that having happened first.
     */
    internal lateinit var billingClientOneTimePurchase: BillingClient

    /** The lateinit chat fields are set only once a live event opened the chat. */
    internal fun isLiveChatAttached() = this::liveChatController.isInitialized && !liveChatFragment.isDetached

    /**
     * A function object that resolves the pref from the Koin container of the given component each
     * time it is invoked, passing the qualifier and parameters through.
     */
    private class ChatUnconsumedMessagesPrefProvider(
            private val callbacks: ComponentCallbacks,
            private val qualifier: Qualifier?,
            private val parameters: ParametersDefinition?
    ) : () -> ChatUnconsumedMessagesPref {

        override fun invoke(): ChatUnconsumedMessagesPref {

            return callbacks.getKoin().get(ChatUnconsumedMessagesPref::class, qualifier, parameters)

        }

    }


    /**
     * Same resolution as the provider above, for the user pref.
     */
    private class TikiUserPrefProvider(
            private val callbacks: ComponentCallbacks,
            private val qualifier: Qualifier?,
            private val parameters: ParametersDefinition?
    ) : () -> TikiUserPref {

        override fun invoke(): TikiUserPref {

            return callbacks.getKoin().get(TikiUserPref::class, qualifier, parameters)

        }

    }


    /**
     * Shares a string stored under a fixed key in the app's private preferences, named after the
     * package, as plain text through a chooser; when the key is absent an empty text is shared.
     */
    private class ShareFcmTokenClickListener(private val activity: MainActivity) : View.OnClickListener {

        override fun onClick(view: View) {

            val intent = Intent(Intent.ACTION_SEND)

            val preferences = activity.getSharedPreferences(activity.packageName, Context.MODE_PRIVATE)

            intent.type = "text/plain"

            intent.putExtra(Intent.EXTRA_TEXT, preferences.getString("FCM_TOKEN_PREF", ""))

            activity.startActivity(Intent.createChooser(intent, "Share FCM"))

        }

    }


    /**
     * Reacts to access answers only while the view model's live-button-clicked flag is set, and
     * clears the flag at the end, so an access change that arrives without a click does nothing.
     */
    private class HasAccessLiveVideoObserver(private val activity: MainActivity) : (Boolean) -> Unit {

        override fun invoke(hasAccess: Boolean) {

            if (activity.mainViewModel.liveButtonClickedState) {

                if (hasAccess) {

                    activity.mainViewModel.openLiveEvent()

                }
                else {

                    // Only an explicit false starts a purchase; true or a null value shows the
                    // wait toast instead.
                    if (activity.mainViewModel.getShowWaitingMessageLiveData().value == false) {

                        // Receives the results of launchBillingFlow; every purchase in an OK
                        // result goes to handlePurchase, which skips any not yet in the PURCHASED
                        // state.
                        val purchasesUpdatedListener = PurchasesUpdatedListener { billingResult, purchases ->

                            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {

                                purchases?.let { purchasesNonNullable ->

                                    for (purchase in purchasesNonNullable) {

                                        activity.handlePurchase(purchase)

                                    }

                                }

                            }

                        }

                        // Pending purchases are enabled, so purchases in states other than
                        // PURCHASED can reach the listener; handlePurchase filters them.
                        activity.billingClientOneTimePurchase = BillingClient.newBuilder(activity)

                                .setListener(purchasesUpdatedListener)

                                .enablePendingPurchases()

                                .build()

                        // Filled by the price-tier observer below and read only once the billing
                        // connection is ready; if no tier has arrived by then, an empty product id
                        // is queried.
                        var wantedPriceTier: String? = null

                        activity.mainViewModel.getPriceTierLiveData().observeNonNull(activity) {

                            // Maps each tier to its product id; for example, LIVE_2 yields the
                            // same string as LIVE_VIDEO_2.
                            wantedPriceTier = when (it) {

                                LiveVideoType.LIVE_1 -> "live_video"

                                LiveVideoType.LIVE_2 -> "live_video_2"

                                LiveVideoType.LIVE_3 -> "live_video_3"

                            }

                        }

                        // The connection is set up asynchronously; only an OK setup goes on to the
                        // product query, launched in a fresh main-thread coroutine scope because
                        // queryOneTimeProducts suspends.
                        activity.billingClientOneTimePurchase.startConnection(object : BillingClientStateListener {

                            override fun onBillingSetupFinished(billingResult: BillingResult) {

                                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {

                                    MainScope().launch { activity.queryOneTimeProducts(wantedPriceTier ?: "") }

                                }

                            }

                            // A disconnect is not acted on here.
                            override fun onBillingServiceDisconnected() {}

                        })

                    }
                    else {

                        activity.toast("Your purchase may take a while.Please wait.")

                    }

                }

                // Cleared for both outcomes, so the next access answer needs another button click
                // before it acts.
                activity.mainViewModel.liveButtonClickedState = false

            }

        }

    }


    /**
     * A hand-built mutable property reference to liveChatFragment on the given activity: get and
     * set cast the receiver back to MainActivity, and name, owner and signature describe that
     * property.
     */
    private class LiveChatFragmentReference(activity: MainActivity) : MutablePropertyReference0(activity) {

        override fun get() = (receiver as MainActivity).liveChatFragment

        override fun set(value: Any?) {

            (receiver as MainActivity).liveChatFragment = value as LiveEventChatFragment

        }

        override val name: String
            get() = "liveChatFragment"

        override fun getOwner(): KDeclarationContainer = MainActivity::class

        override fun getSignature(): String =
                "getLiveChatFragment()Lcom/briverix/theglorioussons/ui/main/live/LiveEventChatFragment;"

    }


    /**
     * The same kind of property reference, bound to liveChatController.
     */
    private class LiveChatControllerReference(activity: MainActivity) : MutablePropertyReference0(activity) {

        override fun get() = (receiver as MainActivity).liveChatController

        override fun set(value: Any?) {

            (receiver as MainActivity).liveChatController = value as LiveEventChatController

        }

        override val name: String
            get() = "liveChatController"

        override fun getOwner(): KDeclarationContainer = MainActivity::class

        override fun getSignature(): String =
                "getLiveChatController()Lcom/briverix/theglorioussons/ui/main/live/LiveEventChatController;"

    }


    /**
     * Another property reference bound to liveChatFragment, with the same name and signature as
     * LiveChatFragmentReference.
     */
    private class LiveEventInfoChatFragmentReference(activity: MainActivity) : MutablePropertyReference0(activity) {

        override fun get() = (receiver as MainActivity).liveChatFragment

        override fun set(value: Any?) {

            (receiver as MainActivity).liveChatFragment = value as LiveEventChatFragment

        }

        override val name: String
            get() = "liveChatFragment"

        override fun getOwner(): KDeclarationContainer = MainActivity::class

        override fun getSignature(): String =
                "getLiveChatFragment()Lcom/briverix/theglorioussons/ui/main/live/LiveEventChatFragment;"

    }


    /**
     * Calls animateTranslationY(true, 0f) on the layout; openRewardsDetails posts it so it runs
     * only after the details layout has been placed.
     */
    private class RewardsTranslationRunnable(private val layout: ConstraintLayout) : Runnable {

        override fun run() {

            layout.animateTranslationY(true, 0f)

        }

    }


    /**
     * Asks for details of a single in-app product id and launches the purchase flow for each
     * details entry returned; the outcome arrives at the PurchasesUpdatedListener built in
     * HasAccessLiveVideoObserver.
     */
    suspend fun queryOneTimeProducts(sku: String) {

        var skuDetailsBuilder = SkuDetailsParams.newBuilder()

        skuDetailsBuilder.setSkusList(listOf(sku)).setType(BillingClient.SkuType.INAPP)

        // withContext returns as soon as the async query has been started; the lambda runs later,
        // once the billing client answers.
        withContext(Dispatchers.IO) {

            // Only an IllegalArgumentException thrown while starting the query is caught here, not
            // one thrown inside the later callback; it is logged and the purchase silently does
            // not start.
            try {

                billingClientOneTimePurchase.querySkuDetailsAsync(skuDetailsBuilder.build()) { _, skuDetails ->

                    skuDetails?.let { skuDetailsNonNullable ->

                        for (skuDetailsValue in skuDetailsNonNullable) {

                            val billingParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetailsValue).build()

                            /**
                             *  The result of BillingClient.launchBillingFlow(Activity, BillingFlowParams)
                             *  is delivered to the PurchasesUpdatedListener set on the billing client
                             */

                            billingClientOneTimePurchase.launchBillingFlow(this@MainActivity, billingParams)

                        }

                    }

                }

            }
            catch (iae: IllegalArgumentException) {

                Log.e(TAG, "queryOneTimeProducts: ${iae.message}")

            }

        }

    }

    // ===========================================
    // Activity implementation
    // ===========================================

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The synthetic view properties used throughout need this layout inflated first.
        setContentView(R.layout.activity_main)
        window?.setFormat(PixelFormat.UNKNOWN)

        // Soft keyboard changes reach onSoftKeyboardShown, which forwards them to the player view.
        rootLayout.setSoftKeyboardListener(this)

        liveFloatingButton.isSelected = true

        mainViewModel.syncData()

        // The view model gets the player's surface view before any media is opened.
        mediaPlayerViewModel.setupVideoView(
            mediaPlayerView.findViewById<VideoSurfaceView>(R.id.mediaPlayerSurfaceView)
        )
        // Navigation bar views must exist before handleIntent, because a deep link ends in
        // refreshNavigationBar, which walks navigationBarViews.
        setupNavigationBarViews()
        setupClickListeners()
        // Observers are attached before the intent is handled and data listeners start, so their
        // LiveData updates are not missed.
        setupLiveDataObservers()

        handleIntent(intent)

        setupFirebaseDataListeners()

        // Receivers stay registered until onDestroy, so messages and tab updates are also handled
        // while the activity is paused.
        registerBroadcastReceivers()
        handleShareFcmToken()
    }

    override fun onResume() {
        Log.i(this::class.java.simpleName, "VideoStreamingRepository onResume()")
        super.onResume()

        // Reopens fragment switching that onSaveInstanceState blocked.
        shouldSwitchFragment = true

        // Reloads the profile when it is the visible tab or nothing is shown yet.
        handleOnResumeForProfile()

        val authKey = tikiUserPref.getTikiUser()?.authKey
        // The live-event check needs a non-empty auth key and runs only when the player is closed
        // and no live event is already playing.
        if (authKey.isNotNullNorEmpty() && !mediaPlayerView.isMediaPlayerOpened && !isLiveEventOngoing) {
            mainViewModel.checkIfLiveEventIsOngoing(authKey!!)
        }

        // Re-marks the player as resumed and re-attaches its listeners on every resume.
        initMediaPlayer()

        handleNewMessageIconVisibility()
    }

    override fun onPause() {
        super.onPause()
        // Paired with setIsResumed(true) in initMediaPlayer during onResume.
        mediaPlayerViewModel.setIsResumed(false)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A new intent delivered to this running instance goes through the same chat and deep-link
        // handling as the launch intent.
        handleIntent(intent)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Blocks later fragment switches until the state is restored or the activity resumes.
        shouldSwitchFragment = false

        outState.putBoolean(SERVICE_STATUS, mediaPlayerViewModel.isServiceBound())
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)

        shouldSwitchFragment = true

        // A missing key reads as false, which marks the service as unbound.
        savedInstanceState.getBoolean(SERVICE_STATUS).also {
            mediaPlayerViewModel.setMediaServiceBound(it)
        }
    }

    override fun onBackPressed() {
        // Open player first: only a true result consumes the press; false and null both fall
        // through.
        if (handleMediaPlayerOpened() == true) return
        // On the collection or rewards tab an open details panel is closed first; any other
        // fragment sends the task to the background at once.
        val isOnTabFragment = supportFragmentManager.findFragmentById(R.id.fragmentContainer)
            .let { it is CollectionViewPagerFragment || it is RewardsFragment }
        if (isOnTabFragment) {
            handleBadgeCollectionOnBackPressed()
        } else {
            moveTaskToBack(true)
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // Undoes the data listeners, player setup and receivers set up in onCreate.
        removeFirebaseDataListeners()
        mediaPlayerViewModel.onDestroy()

        unregisterBroadcastReceivers()
    }

    // ===========================================
    // Controller.View implementation
    // ===========================================

    override fun showDefaultToolbar() {
        // Only the profile tab shows the settings, chat and passbook buttons; every other tab
        // hides them.
        toggleToolbarButtons(View.GONE)
    }

    override fun showMainToolbar() {
        toggleToolbarButtons(View.VISIBLE)
    }

    override fun showNavigationBar() {
        navigationBarLayout.animateTranslationY(false, 0f)
    }

    override fun hideNavigationBar() {
        navigationBarLayout.animateTranslationY()
    }

    /**
     * Acts only while the media service is bound; the container is padded by the strip's height so
     * the strip does not cover content, and a strip not yet laid out gives zero padding.
     */
    override fun showMediaPlayer() {
        if (mediaPlayerViewModel.isServiceBound()) {
            mediaPlayerControlsLayout.visibility = View.VISIBLE
            fragmentContainer.setPadding(0, 0, 0, mediaPlayerControlsLayout.height)
            fragmentContainer.invalidate()
        }
    }

    /**
     * The mirror of showMediaPlayer, also only while the service is bound: hides the strip and
     * removes the padding.
     */
    override fun hideMediaPlayer() {
        if (mediaPlayerViewModel.isServiceBound()) {
            mediaPlayerControlsLayout.visibility = View.GONE
            fragmentContainer.setPadding(0, 0, 0, 0)
            fragmentContainer.invalidate()
        }
    }

    /**
     * Each item's ImageView children are tinted with SRC_IN and its TextView children recoloured;
     * the item whose id equals highlightedNavigationBarItemId gets the selected colour. For
     * example, after navigateToNews the news icon and label turn selected and the other four items
     * turn unselected.
     */
    override fun refreshNavigationBar() {
        navigationBarViews.forEach { layout ->
            layout.children.forEach { view ->
                if (view is ImageView) {
                    val color = if (layout.id == highlightedNavigationBarItemId) {
                        R.color.selectedNavigationItem
                    } else {
                        R.color.unselectedNavigationItem
                    }
                    view.setColorFilter(
                        ContextCompat.getColor(this, color), PorterDuff.Mode.SRC_IN
                    )
                } else if (view is TextView) {
                    view.setTextColor(
                        if (layout.id == highlightedNavigationBarItemId) {
                            resources.getColor(R.color.selectedNavigationItem, null)
                        } else {
                            resources.getColor(R.color.unselectedNavigationItem, null)
                        }
                    )
                }
            }
        }
    }

    /**
     * With false the button is shown straight away; with true the view model is asked to check,
     * and an ongoing event comes back through observeOngoingLiveEventLiveData, which calls this
     * method with false. Without an auth key nothing happens.
     */
    override fun showLiveButton(shouldCheckIfLiveIsOngoing: Boolean) {
        if (!shouldCheckIfLiveIsOngoing) {
            liveFloatingButton.visibility = View.VISIBLE
            return
        }
        val authKey = tikiUserPref.getTikiUser()?.authKey
        if (authKey.isNotNullNorEmpty()) {
            mainViewModel.checkIfLiveEventIsOngoing(authKey!!)
        }
    }

    override fun hideLiveButton() {
        liveFloatingButton.visibility = View.GONE
    }

    /**
     * Hides the bar, the strip and the live button, loads the photo with a placeholder, then
     * slides the details panel in from below.
     */
    override fun openRewardsDetails(photo: String, isRewardsTab: Boolean) {
        hideNavigationBar()
        hideMediaPlayer()
        hideLiveButton()

        // The share button appears only for details opened outside the rewards tab.
        shareButton.visibility = if (isRewardsTab) View.GONE else View.VISIBLE

        photo?.let {
            backgroundPictureImageView.loadImage(
                context = this,
                reference = it,
                placeholder = ResourcesCompat.getDrawable(
                    resources,
                    R.drawable.ic_details_placeholder,
                    null
                )
            )
        }

        badgeDetailsLayout.apply {
            // Starts the panel one full height below its place, so the posted animation slides it
            // up into view; a panel not yet measured starts at zero offset.
            translationY = height.toFloat()

            badgeDetailsRootLayout.visibility = View.VISIBLE

            // Slide the details in once the layout has been placed
            post(RewardsTranslationRunnable(this))
        }
    }

    /**
     * Opens the web view with the URL and title as extras, for result under request code 101.
     */
    override fun loadUrlContent(data: String, title: String) {
        val loadUrlWebViewIntent = Intent(this, WebViewActivity::class.java).apply {
            putExtra("WEB_VIEW_DATA_URL_EXTRA", data)
            putExtra("WEB_VIEW_TITLE_EXTRA", title)
        }

        startActivityForResult(loadUrlWebViewIntent, 101)
    }

    override fun navigateToEditProfile() {
        ProfileActivity.newInstance(this, ProfileActivity.ProfileInformation.PROFILE_EDIT)
    }

    override fun navigateToPassbook() {
        ProfileActivity.newInstance(this, ProfileActivity.ProfileInformation.PROFILE_PASSPORT)
    }

    /**
     * Uses the same C_SID extra key that handleIntent reads from incoming intents.
     */
    override fun navigateToChat(channelSid: String) {
        val chatIntent = Intent(this, ChatActivity::class.java)
        chatIntent.putExtra("C_SID", channelSid)
        startActivity(chatIntent)
    }

    /**
     * The highlight id changes at once, so a refreshNavigationBar right after paints the profile
     * item, while the switch itself is posted so navigationBarLayout.height is measured before it
     * is used as padding.
     */
    override fun navigateToProfile() {
        highlightedNavigationBarItemId = navigationItemProfile.id

        navigationBarLayout.post {
            val tag = CollectionViewPagerFragment::class.java.name
            switchFragment(tag, CollectionViewPagerFragment::class.java)
            mainLoadingLayout.visibility = View.GONE
        }
    }

    /**
     * A deep link posts the switch, since it can arrive from onCreate before layout; a tap
     * switches right away, or calls onResume on an already visible NewsFragment to refresh it. On
     * the tap path an empty container leaves everything unchanged.
     */
    override fun navigateToNews(isFromNotificationDeepLink: Boolean) {
        highlightedNavigationBarItemId = navigationItemNews.id

        if (isFromNotificationDeepLink) {
            navigationBarLayout.post {
                val tag = NewsFragment::class.java.name
                switchFragment(tag, NewsFragment::class.java)
                mainLoadingLayout.visibility = View.GONE
            }
        } else {
            supportFragmentManager.findFragmentById(R.id.fragmentContainer)?.let { fragment ->
                if (fragment is NewsFragment) {
                    fragment.onResume()
                } else {
                    val tag = NewsFragment::class.java.name
                    switchFragment(tag, NewsFragment::class.java)
                }
            }
        }
    }

    override fun navigateToMedia() {
        highlightedNavigationBarItemId = navigationItemMedia.id

        navigationBarLayout.post {
            val tag = MediaFragment::class.java.name
            switchFragment(tag, MediaFragment::class.java)
            mainLoadingLayout.visibility = View.GONE
        }
    }

    /**
     * Same rules as navigateToNews, for the shop tab.
     */
    override fun navigateToShop(isFromNotificationDeepLink: Boolean) {
        highlightedNavigationBarItemId = navigationItemShop.id

        if (isFromNotificationDeepLink) {
            navigationBarLayout.post {
                val tag = ShopFragment::class.java.name
                switchFragment(tag, ShopFragment::class.java)
                mainLoadingLayout.visibility = View.GONE
            }
        } else {
            supportFragmentManager.findFragmentById(R.id.fragmentContainer)?.let { fragment ->
                if (fragment is ShopFragment) {
                    fragment.onResume()
                } else {
                    val tag = ShopFragment::class.java.name
                    switchFragment(tag, ShopFragment::class.java)
                }
            }
        }
    }

    /**
     * Like navigateToProfile, the switch is posted until the bar has a height, and the loading
     * overlay is hidden after it.
     */
    override fun navigateToRewards() {
        highlightedNavigationBarItemId = navigationItemRewards.id

        navigationBarLayout.post {
            val tag = RewardsFragment::class.java.name
            switchFragment(tag, RewardsFragment::class.java)
            mainLoadingLayout.visibility = View.GONE
        }
    }

    /**
     * Stores the live flag first, because every step after reads it. Not live: any chat fragment
     * is removed from its container. The first playlist item's isVideo picks video surface or
     * cover photo and defaults to video; for example, a first item with isVideo false hides the
     * surface and shows mediaModel.photoUrl. The UI is reset, the data handed to the view model,
     * the service bound with onMediaPlayerServiceConnected, and the player shown expanded.
     */
    override fun openMedia(mediaModel: MediaModel, shouldOpenLiveEvent: Boolean) {
        isLiveEventOngoing = shouldOpenLiveEvent
        if (!isLiveEventOngoing) {
            supportFragmentManager.findFragmentById(R.id.liveEventChatFragmentContainer)?.let {
                supportFragmentManager.beginTransaction().remove(it).commit()
            }
        }
        mediaPlayerView.setIsLiveEvent(isLiveEventOngoing)

        this.mediaModel = mediaModel
        val playlist = mediaModel.playlist
        if (!playlist.isNullOrEmpty()) {
            val isCurrentMediaVideo = playlist[0].isVideo ?: true
            mediaPlayerViewModel.setIsVideo(isCurrentMediaVideo)
            mediaPlayerView.setMediaPlayerSurfaceVisibility(isCurrentMediaVideo)
            mediaPlayerView.setMediaPlayerCoverPhoto(if (isCurrentMediaVideo) null else mediaModel.photoUrl)
        } else {
            mediaPlayerViewModel.setIsVideo(true)
            mediaPlayerView.setMediaPlayerSurfaceVisibility(true)
            mediaPlayerView.setMediaPlayerCoverPhoto(null)
        }
        clearTimers()
        clearPlaylistAdapterData()
        setPlaylistTitle()
        setPlaylistDate()
        setupPlayerButton()
        setupPlaylistAdapter()
        setupMediaPlayerSeekBars()
        hideSkipButtonsIfNeeded()

        mediaPlayerViewModel.setMediaPlayerData(
            mediaModel = mediaModel,
            icon = R.drawable.ic_notification_logo,
            activityToOpenRequestCode = ACTIVITY_TO_OPEN_REQUEST_CODE
        )

        mediaPlayerViewModel.bindMediaPlayerService(onMediaPlayerServiceConnected)

        mediaPlayerView.showView(isCollapsed = false)
    }

    override fun onSoftKeyboardShown(isVisible: Boolean) {
        mediaPlayerView.setIsSoftKeyboardVisible(isVisible)
    }

    /**
     * Kept as fields so the same callback instances are handed to the view model on every service
     * connection.
     */
    private val isPlayingCallback: (Boolean) -> Unit = {
        handleIsPlaying(it)
    }

    private val onClearSurfaceViewCallback: (Boolean) -> Unit = {
        mediaPlayerView?.clearSurfaceView(it)
    }

    private val mediaPlayerOnMediaSkippedCallback: (Int) -> Unit = {
        handleMediaSkipped(it)
    }

    private val mediaPlayerVideoDimensionsCallback: (Int, Int) -> Unit = { width, height ->
        mediaPlayerView?.setVideoDimensions(width, height)
    }

    /**
     * Runs once the media service is bound: it builds the first notification in foreground mode,
     * then registers the play-state, skip, duration, buffering, surface-clear and video-size
     * callbacks.
     */
    private val onMediaPlayerServiceConnected: () -> (Unit) = {
        setupNotification()

        mediaPlayerViewModel.setMediaPlayerIsPlayingCallback(isPlayingCallback)
        mediaPlayerViewModel.setMediaPlayerOnMediaSkippedCallback(mediaPlayerOnMediaSkippedCallback)
        mediaPlayerViewModel.setMediaPlayerDurationCallback()
        mediaPlayerViewModel.setOnBufferingUpdateCallback()
        mediaPlayerViewModel.setOnClearSurfaceViewCallback(onClearSurfaceViewCallback)
        mediaPlayerViewModel.setMediaPlayerVideoDimensionsCallback(mediaPlayerVideoDimensionsCallback)
    }

    /**
     * Only PURCHASED purchases are consumed; consuming makes the one-time product buyable again.
     * After an OK consume the stored user's id and auth key go to onPaymentDone, and without a
     * stored user nothing is reported.
     */
    internal fun handlePurchase(purchase: Purchase) {
        if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) return

        val consumeParams =
            ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.purchaseToken)
                .build()

        billingClientOneTimePurchase.consumeAsync(consumeParams) { billingResult, _ ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                tikiUserPref.getTikiUser()?.let {
                    mainViewModel.onPaymentDone(it.id.toString(), it.authKey)
                }
            }
        }
    }

    /**
     * Shows the loading overlay until profile data arrives; observeProfileLiveData then navigates
     * to the profile, which hides it again.
     */
    private fun handleOnResumeForProfile() {
        val fragment = supportFragmentManager.findFragmentById(R.id.fragmentContainer)
        if (fragment == null || fragment is CollectionViewPagerFragment) {
            mainLoadingLayout.visibility = View.VISIBLE
            mainViewModel.getProfile()
        }
    }

    private fun setupClickListeners() {
        setupToolbarClickListeners()
        setupNavigationBarClickListeners()
        setupMediaPlayerViewClickListeners()
        setupLiveButtonClickListener()
    }

    private fun setupToolbarClickListeners() {
        setupEditProfileClickListener()
        setupPassbookClickListener()
        setupChatButtonClickListener()
    }

    private fun setupNavigationBarClickListeners() {
        setupProfileClickListener()
        setupNewsClickListener()
        setupMediaClickListener()
        setupShopClickListener()
        setupRewardsClickListener()
    }

    /**
     * The control strip and the expanded player route play and skip to the same view-model calls.
     */
    private fun setupMediaPlayerViewClickListeners() {
        with(mediaPlayerControlsLayout) {
            findViewById<ImageView>(R.id.mediaPlayerPlayPauseImage).setOnClickListener {
                mediaPlayerViewModel.onPlay()
            }
            findViewById<ImageView>(R.id.mediaPlayerSkipFwImage).setOnClickListener {
                mediaPlayerViewModel.onSeekToPosition(SEEK_TO_VALUE)
            }
            findViewById<ImageView>(R.id.mediaPlayerSkipBwImage).setOnClickListener {
                mediaPlayerViewModel.onSeekToPosition(-SEEK_TO_VALUE)
            }
        }

        with(mediaPlayerView) {
            setMediaPlayerPlayButtonClickListener { mediaPlayerViewModel.onPlay() }
            setMediaPlayerSkipFifteenForwardButtonClickListener {
                mediaPlayerViewModel.onSeekToPosition(
                    SEEK_TO_VALUE
                )
            }
            setMediaPlayerSkipFifteenBackwardButtonClickListener {
                mediaPlayerViewModel.onSeekToPosition(
                    -SEEK_TO_VALUE
                )
            }
        }
    }

    /**
     * The access answer later arrives through HasAccessLiveVideoObserver, which acts only while
     * the view model's clicked flag is set.
     */
    private fun setupLiveButtonClickListener() {
        liveFloatingButton.setOnClickListener {
            val authKey = tikiUserPref.getTikiUser()?.authKey
            mainViewModel.onLiveButtonClicked(true, authKey)
        }
    }

    private fun setupEditProfileClickListener() {
        settingsButton.setOnClickListener {
            navigateToEditProfile()
        }
    }

    private fun setupPassbookClickListener() {
        passbookButton.setOnClickListener {
            navigateToPassbook()
        }
    }

    private fun setupChatButtonClickListener() {
        chatButton.setOnClickListener {
            // Opens chat without a C_SID extra, unlike navigateToChat.
            startActivity(Intent(this, ChatActivity::class.java))
        }
    }

    private fun setupProfileClickListener() {
        // Each tab click sets the toolbar, navigates (which updates the highlight id) and then
        // repaints the bar, so the repaint sees the new id.
        navigationItemProfile.setOnClickListener {
            showMainToolbar()
            navigateToProfile()
            refreshNavigationBar()
        }
    }

    private fun setupNewsClickListener() {
        navigationItemNews.setOnClickListener {
            showDefaultToolbar()
            navigateToNews()
            refreshNavigationBar()
        }
    }

    private fun setupMediaClickListener() {
        navigationItemMedia.setOnClickListener {
            showDefaultToolbar()
            navigateToMedia()
            refreshNavigationBar()
        }
    }

    private fun setupShopClickListener() {
        navigationItemShop.setOnClickListener {
            showDefaultToolbar()
            navigateToShop()
            refreshNavigationBar()
        }
    }

    private fun setupRewardsClickListener() {
        navigationItemRewards.setOnClickListener {
            showDefaultToolbar()
            navigateToRewards()
            refreshNavigationBar()
        }
    }

    /**
     * Every data listener's failure callback only logs the generic error string; the live-event
     * listener needs a non-empty auth key, and without one the live button is hidden.
     */
    private fun setupFirebaseDataListeners() {
        mainViewModel.setBadgesListener {
            // Handle case when retrieving badges list failed in some way
            Log.d(
                this::class.java.simpleName,
                getString(R.string.api_error_unknown)
            )
        }
        mainViewModel.setRewardsListener {
            // Handle case when retrieving rewards list failed in some way
            Log.d(
                this::class.java.simpleName,
                getString(R.string.api_error_unknown)
            )
        }
        // Listen for Concerts changes
        mainViewModel.setConcertsListener {
            // Handle case when retrieving concerts list failed in some way
            Log.d(
                this::class.java.simpleName,
                getString(R.string.api_error_unknown)
            )
        }
        // Listen for Albums changes
        mainViewModel.setAlbumsListener {
            // Handle case when retrieving albums list failed in some way
            Log.d(
                this::class.java.simpleName,
                getString(R.string.api_error_unknown)
            )
        }
        // Listen for Merch changes
        mainViewModel.setMerchListener {
            // Handle case when retrieving merch list failed in some way
            Log.d(
                this::class.java.simpleName,
                getString(R.string.api_error_unknown)
            )
        }
        // Listen for Media changes
        mainViewModel.setMediaListener {
            // Handle case when retrieving media list failed in some way
            Log.d(
                this::class.java.simpleName,
                getString(R.string.api_error_unknown)
            )
        }
        // Listen for Profile changes
        mainViewModel.setProfileListener {
            // Handle case when retrieving profile failed in some way
            Log.d(
                this::class.java.simpleName,
                getString(R.string.api_error_unknown)
            )
        }
        val authKey = tikiUserPref.getTikiUser()?.authKey
        if (authKey.isNotNullNorEmpty()) {
            mainViewModel.setLiveEventListener(authKey!!)
        } else {
            hideLiveButton()
        }
    }

    private fun setupNavigationBarViews() {
        // The order of this list does not matter; refreshNavigationBar colours each item by id
        // alone.
        navigationBarViews =
            arrayListOf(
                navigationItemProfile,
                navigationItemRewards,
                navigationItemShop,
                navigationItemMedia,
                navigationItemNews
            )
    }

    /**
     * Sets the toolbar title, then reuses the cached fragment or builds one with the bar's current
     * height as padding. For example, the first Shop tap creates ShopFragment(navigationBarHeight
     * = bar height) and caches it under its class name, and later taps reuse that instance. An
     * unknown class caches null and switches nothing.
     */
    private fun <T> switchFragment(fragmentId: String, cls: Class<T>) {
        setToolbarTitle(cls)

        var fragment: Fragment? = fragmentsMap[fragmentId]
        if (fragment == null) {
            fragment = when (cls) {
                CollectionViewPagerFragment::class.java -> {
                    CollectionViewPagerFragment.newInstance(
                        paddingBottom = navigationBarLayout.height,
                        isPublicProfile = false,
                        userId = "",
                        itemsCountArray = itemsCountArray
                    )
                }
                ShopFragment::class.java -> {
                    ShopFragment(navigationBarHeight = navigationBarLayout.height)
                }
                MediaFragment::class.java -> {
                    MediaFragment()
                }
                NewsFragment::class.java -> {
                    NewsFragment(navigationBarHeight = navigationBarLayout.height)
                }
                RewardsFragment::class.java -> {
                    RewardsFragment.newInstance(
                        viewController = this,
                        navigationController = this,
                        mediaController = this,
                        paddingBottom = navigationBarLayout.height
                    )
                }
                else -> {
                    null
                }
            }
            fragmentsMap[fragmentId] = fragment
        }

        if (fragment != null) {
            // The collection fragment gets fresh tab titles on every switch; with no profile yet
            // it gets an empty list.
            if (fragment is CollectionViewPagerFragment) fragment.refreshTabsTitles(itemsCountArray?.toList() ?: emptyList())
            switchFragment(
                fragment = fragment,
                container = R.id.fragmentContainer,
                addToBackStack = true,
                fragmentId = fragmentId,
                shouldSwitch = shouldSwitchFragment
            )
        }
    }

    /**
     * Any class outside these five leaves the title as it was.
     */
    private fun <T> setToolbarTitle(cls: Class<T>) {
        when (cls) {
            CollectionViewPagerFragment::class.java -> {
                toolbarTitle.text = getString(R.string.navigation_title_home)
            }
            ShopFragment::class.java -> {
                toolbarTitle.text = getString(R.string.navigation_title_shop)
            }
            MediaFragment::class.java -> {
                toolbarTitle.text = getString(R.string.navigation_title_media)
            }
            NewsFragment::class.java -> {
                toolbarTitle.text = getString(R.string.navigation_title_news)
            }
            RewardsFragment::class.java -> {
                toolbarTitle.text = getString(R.string.rewards)
            }
        }
    }

    private fun handleIntent(intent: Intent) {
        // The beta flag is reset from each intent and defaults to false when absent.
        val isBetaUser = intent.getBooleanExtra("EXTRA_IS_BETA_USER", false)
        mainViewModel.setIsBetaUser(isBetaUser)

        // A chat channel takes priority over a deep link; an empty channel id opens nothing.
        if (intent.hasExtra("C_SID")) {
            val channelSid = intent.getStringExtra("C_SID")
            if (channelSid.isNotNullNorEmpty()) {
                navigateToChat(channelSid!!)
            }
        } else if (intent.hasExtra("DEEP_LINK_EXTRA")) { // Open deeplink to section
            // The extra must hold a DeepLinkKeys value, or this cast throws.
            val deepLinkValue =
                intent.getSerializableExtra("DEEP_LINK_EXTRA") as DeepLinkHandler.DeepLinkKeys
            when (deepLinkValue) {
                DeepLinkHandler.DeepLinkKeys.PROFILE -> navigateToProfile()
                DeepLinkHandler.DeepLinkKeys.NEWS -> navigateToNews(true)
                DeepLinkHandler.DeepLinkKeys.MEDIA -> navigateToMedia()
                DeepLinkHandler.DeepLinkKeys.SHOP -> navigateToShop(true)
                DeepLinkHandler.DeepLinkKeys.REWARDS -> navigateToRewards()
                // Passport opens the profile screen without changing the highlighted tab.
                DeepLinkHandler.DeepLinkKeys.PASSPORT -> navigateToPassbook()
                DeepLinkHandler.DeepLinkKeys.LIVE -> {
                    val authKey = tikiUserPref.getTikiUser()?.authKey
                    mainViewModel.onOpenLiveEventFromDeepLink(true, authKey)
                }
                else -> {
                    // Do nothing
                }
            }
            // Repaints the bar after any deep link, including a live link, whose outcome arrives
            // later through LiveData.
            refreshNavigationBar()
        }
    }

    private fun initMediaPlayer() {
        mediaPlayerViewModel.setIsResumed(true)
        setupMediaPlayerBottomThreshold()
        setupMediaPlayerViewListeners()
    }

    private fun setupMediaPlayerBottomThreshold() {
        // Measuring with unspecified size gives the strip a measured height even while it is
        // hidden; the bar's height is read in a post, after layout.
        mediaPlayerControlsLayout.measure(0, 0)
        navigationBarLayout.post {
            // For example, a 56-pixel strip over a 64-pixel bar gives a threshold of 120 pixels.
            mediaPlayerView.setCollapseBottomThreshold(
                mediaPlayerControlsLayout.measuredHeight + navigationBarLayout.height
            )
        }
    }

    private fun setupMediaPlayerViewListeners() {
        with(mediaPlayerView) {
            setOnViewCollapsedListener(MediaPlayerViewShownAction(this, this@MainActivity))
            setOnViewClosedListener(MediaPlayerViewHiddenAction(this, this@MainActivity))
            // Full screen notifies an attached live chat, locks the screen to landscape and sets
            // the fullscreen window flag; leaving reverses all three in the same order.
            setOnChangeOrientationListener { isFullscreen ->
                if (isFullscreen) {
                    if (this@MainActivity::liveChatController.isInitialized && !liveChatFragment.isDetached) {
                        liveChatController.onEnterFullScreen()
                    }
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
                } else {
                    if (this@MainActivity::liveChatController.isInitialized && !liveChatFragment.isDetached) {
                        liveChatController.onExitFullScreen()
                    }
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
                }
            }
            setOnCloseSoftKeyboardListener { this@MainActivity.hideKeyboard() }
        }

        // Tapping the strip hides it, shows the player view with isCollapsed true and tells an
        // attached live chat that it expanded.
        mediaPlayerControlsLayout.setOnClickListener {
            it.visibility = View.GONE
            mediaPlayerView.showView(isCollapsed = true)
            if (this::liveChatController.isInitialized && !liveChatFragment.isDetached) {
                liveChatController.onLiveChatExpanded()
            }
        }
    }

    /**
     * Recorded media: the progress and the remaining-time text restart at zero and the live label
     * is hidden. Live media: the timer is hidden and the live label shown.
     */
    private fun clearTimers() {
        if (!isLiveEventOngoing) {
            mediaPlayerView.setMediaPlayerProgress(0.milliSecondsToTimer(), true)
            mediaPlayerControlsLayout.findViewById<TextView>(R.id.mediaPlayerLiveTextView).visibility = View.GONE
            mediaPlayerControlsLayout.findViewById<TextView>(R.id.mediaPlayerTimerTextView).visibility = View.VISIBLE
            mediaPlayerControlsLayout.findViewById<TextView>(R.id.mediaPlayerTimerTextView).text =
                getString(R.string.media_player_bw_duration, 0.milliSecondsToTimer())
        } else {
            mediaPlayerControlsLayout.findViewById<TextView>(R.id.mediaPlayerTimerTextView).visibility = View.GONE
            mediaPlayerControlsLayout.findViewById<TextView>(R.id.mediaPlayerLiveTextView).visibility = View.VISIBLE
        }
    }

    private fun clearPlaylistAdapterData() {
        playlistAdapter?.setData(emptyList())
    }

    /**
     * A null title leaves the previous title, and currentMediaTitle, untouched; the notification
     * is refreshed here only if the service is already bound, since otherwise
     * onMediaPlayerServiceConnected builds it.
     */
    private fun setPlaylistTitle() {
        mediaModel.title?.let {
            mediaPlayerView.setMediaPlayerPlaylistName(it)
            mediaPlayerControlsLayout.findViewById<AppCompatTextView>(R.id.mediaPlayerMediaTitleTextView).text = it
            if (mediaPlayerViewModel.isServiceBound()) {
                updateNotification(it, true, false)
            }
            currentMediaTitle = it
        }
    }

    private fun setPlaylistDate() {
        mediaModel.date?.let {
            // Formatted as weekday, month/day/year and 24-hour time; a null date clears the text.
            mediaPlayerView.setMediaPlayerPlaylistDate(
                it.getFormattedDate(
                    pattern = "EEEE, MM/dd/yyyy - HH:mm"
                )
            )
        } ?: run {
            mediaPlayerView.setMediaPlayerPlaylistDate("")
        }
    }

    private fun setupPlayerButton() {
        // Shows the pause icon for newly opened media; later play-state updates through
        // handleIsPlaying set the real icon.
        mediaPlayerView.setPlayOrPauseButton(true)
        mediaPlayerControlsLayout.findViewById<ImageView>(R.id.mediaPlayerPlayPauseImage)
            .setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.ic_pause, null))
    }

    /**
     * The adapter is created once; it was cleared just before in openMedia, so an empty or null
     * playlist leaves the list empty.
     */
    private fun setupPlaylistAdapter() {
        mediaModel.playlist?.let { playlist ->
            initPlaylistRecyclerViewIfNeeded()
            if (playlist.isNotEmpty()) {
                playlistAdapter?.setData(playlist)
            }
        }
    }

    private fun initPlaylistRecyclerViewIfNeeded() {
        if (playlistAdapter != null) return

        // pos indexes the current mediaModel.playlist, read at click time, so one adapter serves
        // every media opened later. The title updates the player, the strip and the notification;
        // a URL resets the timers and plays that item; isVideo switches between video surface and
        // cover photo.
        playlistAdapter = MediaPlayerPlaylistAdapter { pos ->
            if (mediaModel.playlist?.isNotEmpty() == true) {
                with(mediaModel.playlist!![pos]) {
                    title?.let {
                        mediaPlayerView.setMediaPlayerPlaylistName(it)
                        mediaPlayerControlsLayout.findViewById<AppCompatTextView>(R.id.mediaPlayerMediaTitleTextView).text = it
                        updateNotification(it, true)

                        currentMediaTitle = it
                    }

                    url?.let {
                        clearTimers()
                        mediaPlayerViewModel.playSpecific(it, pos)
                    }

                    isVideo?.let {
                        mediaPlayerViewModel.setIsVideo(it)
                        mediaPlayerView.setMediaPlayerSurfaceVisibility(it)
                        mediaPlayerView.setMediaPlayerCoverPhoto(if (it) null else mediaModel.photoUrl)
                    }
                }
            }
        }
        // The recycler view inside the player is wired only on this first creation.
        mediaPlayerView.findViewById<RecyclerView>(R.id.mediaPlayerPlaylistRecyclerView).apply {
            layoutManager = LinearLayoutManager(this@MainActivity)
            adapter = playlistAdapter
        }
    }

    private fun setupMediaPlayerSeekBars() {
        // Recorded media: both seek bars report progress with the fromUser flag to the same
        // view-model call. Live media: both bars are hidden and no listener is set.
        if (!isLiveEventOngoing) {
            mediaPlayerView.showSeekBars()
            mediaPlayerControlsLayout.findViewById<SeekBar>(R.id.mediaPlayerSeekBar).visibility = View.VISIBLE
            mediaPlayerView.setSeekBarChangeListener { progress, fromUser ->
                mediaPlayerViewModel.onSeekBarProgressChanged(progress, fromUser)
            }
            mediaPlayerControlsLayout.findViewById<SeekBar>(R.id.mediaPlayerSeekBar).setOnSeekBarChangeListener(object :
                SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(
                    seekBar: SeekBar,
                    progress: Int,
                    fromUser: Boolean
                ) {
                    mediaPlayerViewModel.onSeekBarProgressChanged(progress, fromUser)
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {}

                override fun onStopTrackingTouch(seekBar: SeekBar) {}
            })
        } else {
            mediaPlayerView.hideSeekBars()
            mediaPlayerControlsLayout.findViewById<SeekBar>(R.id.mediaPlayerSeekBar).visibility = View.GONE
        }
    }

    private fun hideSkipButtonsIfNeeded() {
        if (isLiveEventOngoing) {
            mediaPlayerView.hideSkipButtons()
            mediaPlayerControlsLayout.findViewById<ImageView>(R.id.mediaPlayerSkipBwImage).visibility = View.GONE
            mediaPlayerControlsLayout.findViewById<ImageView>(R.id.mediaPlayerSkipFwImage).visibility = View.GONE
        } else {
            mediaPlayerView.showSkipButtons()
            mediaPlayerControlsLayout.findViewById<ImageView>(R.id.mediaPlayerSkipBwImage).visibility = View.VISIBLE
            mediaPlayerControlsLayout.findViewById<ImageView>(R.id.mediaPlayerSkipFwImage).visibility = View.VISIBLE
        }
    }

    /**
     * The first notification of a media is built in foreground mode; a media without a title gets
     * none here.
     */
    private fun setupNotification() {
        mediaModel.title?.let {
            updateNotification(it, true, true)
        }
    }

    /**
     * A new remote view is built on every call, using the live or recorded layout; an empty title
     * is not set, the status reads now playing or paused, and the result goes to the view model,
     * which may start the service in the foreground.
     */
    private fun updateNotification(
        mediaFileTitle: String,
        isPlaying: Boolean,
        shouldStartForeground: Boolean = false
    ) {
        mediaPlayerNotificationRemoteView = if (!isLiveEventOngoing) {
            MediaPlayerNotificationRemoteView(
                packageName = packageName,
                layoutId = R.layout.layout_media_player_notification
            )
        } else {
            MediaPlayerNotificationRemoteView(
                packageName = packageName,
                layoutId = R.layout.layout_media_player_live_event_notification
            )
        }

        mediaPlayerNotificationRemoteView?.let {
            if (mediaFileTitle != "") {
                it.setMediaFileTitle(mediaFileTitle)
            }
            if (isPlaying) {
                it.setStatus(resources.getString(R.string.now_playing))
            } else {
                it.setStatus(resources.getString(R.string.paused))
            }
            setNotificationClickListeners(it, isPlaying)

            mediaPlayerViewModel.updateNotification(it, this, shouldStartForeground)
        }
    }

    private fun setNotificationClickListeners(
        notificationRemoteView: MediaPlayerNotificationRemoteView,
        isPlaying: Boolean
    ) {
        // Only the icon depends on the play state; both branches send the same play action, which
        // acts as the toggle.
        if (isPlaying) {
            notificationRemoteView.setPlayButtonResource(R.drawable.ic_pause)
            notificationRemoteView.setPlayButtonPendingIntent(
                createNotificationPendingIntent(
                    context = this@MainActivity,
                    action = "com.fenrera.mediaplayer.ACTION_PLAY",
                    requestId = MediaPlayerNotificationRemoteView.PLAY_MEDIA_PLAYER_REQUEST_CODE
                )
            )
        } else {
            notificationRemoteView.setPlayButtonResource(R.drawable.ic_play)
            notificationRemoteView.setPlayButtonPendingIntent(
                createNotificationPendingIntent(
                    context = this@MainActivity,
                    action = "com.fenrera.mediaplayer.ACTION_PLAY",
                    requestId = MediaPlayerNotificationRemoteView.PLAY_MEDIA_PLAYER_REQUEST_CODE
                )
            )
        }
        // Live events get no previous and next buttons in the notification.
        if (!isLiveEventOngoing) {
            notificationRemoteView.setSkipBwResource(R.drawable.ic_skipbw)
            notificationRemoteView.setSkipBwPendingIntent(
                createNotificationPendingIntent(
                    context = this@MainActivity,
                    action = "com.fenrera.mediaplayer.ACTION_PREVIOUS",
                    requestId = MediaPlayerNotificationRemoteView.PREVIOUS_MEDIA_PLAYER_REQUEST_CODE
                )
            )
            notificationRemoteView.setSkipFwResource(R.drawable.ic_skipfw)
            notificationRemoteView.setSkipFwPendingIntent(
                createNotificationPendingIntent(
                    context = this@MainActivity,
                    action = "com.fenrera.mediaplayer.ACTION_NEXT",
                    requestId = MediaPlayerNotificationRemoteView.NEXT_MEDIA_PLAYER_REQUEST_CODE
                )
            )
        }
    }

    private fun createNotificationPendingIntent(
        context: Context,
        action: String,
        requestId: Int,
        url: String? = null
    ): PendingIntent {
        // Targets the view model's service class; FLAG_UPDATE_CURRENT makes a pending intent with
        // the same request code take this intent's extras. With no service class, an empty intent
        // is wrapped instead.
        return mediaPlayerViewModel.getServiceClassName()?.let {
            val intent = Intent(context, it).apply {
                this.action = action

                // The URL extra is added only for previous or next and only when a URL is given.
                if ((action == "com.fenrera.mediaplayer.ACTION_PREVIOUS" || action == "com.fenrera.mediaplayer.ACTION_NEXT") && url != null) {
                    putExtra("MEDIA_FILE_URL", url)
                }
            }
            PendingIntent.getService(
                context,
                requestId,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT
            )
        } ?: PendingIntent.getService(
            context,
            requestId,
            Intent(),
            PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    /**
     * True when a visible player was reset to portrait or collapsed, false when it is hidden, null
     * when the view is missing.
     */
    private fun handleMediaPlayerOpened(): Boolean? {
        mediaPlayerView?.let { mediaPlayer ->
            // Handle back press for opened media player
            return if (mediaPlayer.visibility == View.VISIBLE) {
                if (mediaPlayer.shouldResetToPortrait()) {
                    mediaPlayer.resetToPortrait()
                } else {
                    mediaPlayer.collapseView()
                }
                true
            } else {
                false
            }
        }
        return null
    }

    /**
     * An open details panel slides away and the bar returns; otherwise the task moves to the
     * background.
     */
    private fun handleBadgeCollectionOnBackPressed() {
        // Handle back press for opened details
        if (badgeDetailsRootLayout.visibility == View.VISIBLE) {
            badgeDetailsLayout.animateTranslationY(true)
            showNavigationBar()
        } else {
            // Handle back press for closed details
            moveTaskToBack(true)
        }
    }

    /**
     * Removes the same listeners setupFirebaseDataListeners adds, including the live-event one.
     */
    private fun removeFirebaseDataListeners() {
        mainViewModel.removeBadgesListener()
        mainViewModel.removeRewardsListener()
        mainViewModel.removeConcertsListener()
        mainViewModel.removeAlbumsListener()
        mainViewModel.removeMerchListener()
        mainViewModel.removeMediaListener()
        mainViewModel.removeProfileListener()
        mainViewModel.removeLiveEventListener()
    }

    /**
     * The new-message icon ignores the requested visibility and follows the unread count alone.
     */
    private fun toggleToolbarButtons(visibility: Int) {
        settingsButton.visibility = visibility
        chatButton.visibility = visibility
        handleNewMessageIconVisibility()
        passbookButton.visibility = visibility
    }

    private fun handleNewMessageIconVisibility() {
        // Shown only for a positive unread count.
        newMessageImageView.visibility = if (unconsumedMessagesPref.getUnconsumedMessages() > 0) View.VISIBLE else View.GONE
    }

    private fun handleShareFcmToken() {
        // The share-token text is always hidden here.
        shareFcmTokenTextView.visibility = View.GONE
    }

    private fun registerBroadcastReceivers() {
        val localBroadcastManager = LocalBroadcastManager.getInstance(this)
        localBroadcastManager.registerReceiver(
            // broadcast receiver
            newMessageBroadcastReceiver,
            // intent filter
            IntentFilter(ACTION_NEW_MESSAGE)
        )
        localBroadcastManager.registerReceiver(
            // broadcast receiver
            tabsUpdatedBroadcastReceiver,
            // intent filter
            IntentFilter(ACTION_UPDATE_TABS)
        )
    }

    private fun unregisterBroadcastReceivers() {
        val localBroadcastManager = LocalBroadcastManager.getInstance(this)
        localBroadcastManager.unregisterReceiver(newMessageBroadcastReceiver)
        localBroadcastManager.unregisterReceiver(tabsUpdatedBroadcastReceiver)
    }

    /**
     * Can only show the icon; it is hidden again when handleNewMessageIconVisibility runs with no
     * unread messages.
     */
    private val newMessageBroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.hasExtra(EXTRA_CHANNEL_UPDATED)) {
                val isUpdated = intent.getBooleanExtra(EXTRA_CHANNEL_UPDATED, false)
                if (isUpdated) {
                    newMessageImageView.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Reloads the profile, whose LiveData then refreshes the counts and the profile tab.
     */
    private val tabsUpdatedBroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.hasExtra(EXTRA_UPDATE_TABS)) {
                val isUpdated = intent.getBooleanExtra(EXTRA_UPDATE_TABS, false)
                if (isUpdated) {
                    mainLoadingLayout.visibility = View.VISIBLE
                    mainViewModel.getProfile()
                }
            }
        }
    }

    private fun setupLiveDataObservers() {
        observeMediaPlayerDurationLiveData()
        observeMediaPlayerIsPlayingLiveData()
        observeMediaPlayerOnMediaSkippedLiveData()
        observeMediaPlayerOnBufferingUpdateLiveData()
        observeMediaPlayerOnClearSurfaceViewLiveData()

        observeInitialAccessLiveData()
        observeProfileLiveData()
        observeOngoingLiveEventLiveData()
        observeLiveEventInfoLiveData()
        observeHasAccessLiveVideoLiveData()
        observeShowWaitingMessageLiveData()

        // Chat LiveData
        observeLiveEventChatLiveData()
        observeLiveEventChatOnlyLiveData()
    }

    private fun observeInitialAccessLiveData() {
        // True gives the play icon, the live-now text and a wrap-content width; false gives the
        // ticket icon and the buy-ticket text.
        mainViewModel.getInitialAccessLiveVideoLiveData().observeNonNull(this) {
            with(liveFloatingButton) {
                if (it) {
                    setIcon(ContextCompat.getDrawable(this@MainActivity, R.drawable.ic_play_live))
                    text = getString(R.string.live_now)
                    with(layoutParams as ConstraintLayout.LayoutParams) {
                        width = ConstraintLayout.LayoutParams.WRAP_CONTENT
                        // Assigning the params back applies the new width.
                        layoutParams = this
                    }
                } else {
                    setIcon(ContextCompat.getDrawable(this@MainActivity, R.drawable.icon_ticket))
                    text = getString(R.string.live_now_buy_ticket)
                }
            }
        }
    }

    private fun observeShowWaitingMessageLiveData() {
        // Only true acts: a wait toast and the live-now text; false changes nothing.
        mainViewModel.getShowWaitingMessageLiveData().observeNonNull(this) {
            if (it) {
                Toast.makeText(this, "Your purchase may take a while.Please wait.", Toast.LENGTH_SHORT).show()
                with(liveFloatingButton) {
                    text = getString(R.string.live_now)
                }
            }
        }
    }

    private fun observeLiveEventChatLiveData() {
        mainViewModel.getLiveEventChatLiveData().observeNonNull(this) { isBetaUser ->
            if (!this::liveChatFragment.isInitialized && !this::liveChatController.isInitialized) {
                liveChatFragment = LiveEventChatFragment.newInstance(isBetaUser = isBetaUser)
                liveChatController = liveChatFragment
            }
        }
    }

    private fun observeLiveEventChatOnlyLiveData() {
        // An event with a non-empty name opens the separate live chat screen with the name and
        // beta flag.
        mainViewModel.getLiveEventChatOnlyLiveData().observeNonNull(this) {
            val eventName = it.eventName
            if (eventName.isNotNullNorEmpty()) {
                val intent = Intent(this, LiveChatActivity::class.java).apply {
                    putExtra("EXTRA_LIVE_CHAT_NAME", eventName)
                    putExtra("EXTRA_IS_BETA_USER", it.isBetaUser)
                }
                startActivity(intent)
            }
        }
    }

    private fun observeMediaPlayerDurationLiveData() {
        mediaPlayerViewModel.getMediaPlayerDurationLiveData().observeNonNull(this) {
            // The duration arrives in milliseconds; live media shows the live string instead of a
            // time.
            val duration = if (!isLiveEventOngoing) it.milliSecondsToTimer() else getString(R.string.live)
            mediaPlayerView.setMediaPlayerTotalDuration(duration)
            mediaPlayerView.setMediaPlayerSeekBarDuration(duration = it / 1000)
            // The seek bar works in whole seconds: 185000 ms gives a maximum of 185.
            mediaPlayerControlsLayout.findViewById<SeekBar>(R.id.mediaPlayerSeekBar).max = it / 1000
            setSeekBarProgress(it)
        }
    }

    private fun setSeekBarProgress(totalDurationMillis: Int) {
        // Cancels the previous schedule first, so one duration drives at most one progress action
        // started here.
        SeekBarScheduler.cancelScheduler()
        SeekBarScheduler.runSeek(
            action = SetSeekBarProgressAction(this, totalDurationMillis),
            delay = 1000,
            timeUnit = TimeUnit.MILLISECONDS
        )
    }

    private fun observeMediaPlayerIsPlayingLiveData() {
        mediaPlayerViewModel.getMediaPlayerIsPlayingLiveData().observeNonNull(this) {
            handleIsPlaying(it)
        }
    }

    /**
     * Stores the state, then updates the player button, the strip icon and the notification.
     */
    private fun handleIsPlaying(isPlaying: Boolean) {
        this.isPlaying = isPlaying

        mediaPlayerView.setPlayOrPauseButton(isPlaying)
        mediaPlayerControlsLayout.findViewById<ImageView>(R.id.mediaPlayerPlayPauseImage)
            .setImageDrawable(
                if (isPlaying) {
                    ResourcesCompat.getDrawable(resources, R.drawable.ic_pause, null)
                } else {
                    ResourcesCompat.getDrawable(resources, R.drawable.ic_play, null)
                }
            )
        updateNotification(currentMediaTitle ?: "", isPlaying)
    }

    private fun observeMediaPlayerOnMediaSkippedLiveData() {
        mediaPlayerViewModel.getMediaPlayerOnMediaSkippedLiveData().observeNonNull(this) {
            handleMediaSkipped(it)
        }
    }

    /**
     * The skipped index is treated as one-based. With three items, index 2 takes
     * playlist[1].title, while index 0 or 4 falls back to the media title. A null item title keeps
     * the previous currentMediaTitle. Nothing happens when the playlist is null.
     */
    private fun handleMediaSkipped(mediaIndexPlaying: Int) {
        mediaModel.playlist?.let { playlist ->
            if (mediaIndexPlaying - 1 < playlist.size && mediaIndexPlaying > 0) {
                playlist[mediaIndexPlaying - 1].title?.let {
                    currentMediaTitle = it
                }
            } else {
                mediaModel.title?.let {
                    currentMediaTitle = it
                }
            }
            currentMediaTitle?.let {
                mediaPlayerView.setMediaPlayerPlaylistName(it)
                mediaPlayerControlsLayout.findViewById<AppCompatTextView>(R.id.mediaPlayerMediaTitleTextView).text = it
                updateNotification(it, isPlaying)
            }
        }
    }

    private fun observeMediaPlayerOnBufferingUpdateLiveData() {
        mediaPlayerViewModel.getMediaPlayerOnBufferingUpdateLiveData().observeNonNull(this) {
            // The value is used directly as a View visibility constant.
            mediaPlayerBufferingProgressBar.visibility = it
        }
    }

    private fun observeMediaPlayerOnClearSurfaceViewLiveData() {
        mediaPlayerViewModel.getMediaPlayerOnClearSurfaceViewLiveData().observeNonNull(this) {
            mediaPlayerView.clearSurfaceView(it)
        }
    }

    private fun observeProfileLiveData() {
        mainViewModel.getProfileLiveData().observeNonNull(this) {
            // Counts in the order albums, concerts, stamps, merch, which is the order in which
            // they become tab titles.
            itemsCountArray = arrayOf(
                it.nrOfAlbums.toString(),
                it.nrOfConcerts.toString(),
                it.nrOfStamps.toString(),
                it.nrOfMerchs.toString()
            )

            val fragment = supportFragmentManager.findFragmentById(R.id.fragmentContainer)
            // Moves to the profile only when it is already shown or nothing is, so other tabs are
            // not interrupted.
            if (fragment == null || fragment is CollectionViewPagerFragment) {
                navigateToProfile()
                refreshNavigationBar()
            }
        }
    }

    private fun observeOngoingLiveEventLiveData() {
        mainViewModel.getOngoingLiveEventLiveData().observeNonNull(this) {
            if (it) {
                // Passing false shows the button without another check, which would otherwise
                // trigger this observer again.
                showLiveButton(false)
            } else {
                isLiveEventOngoing = false
                hideLiveButton()
            }
        }
    }

    private fun observeLiveEventInfoLiveData() {
        mainViewModel.getLiveEventInfoLiveData().observeNonNull(this) {
            // Adds the chat fragment to its container once, before the player opens as live.
            if (this::liveChatFragment.isInitialized && !liveChatFragment.isAdded) {
                supportFragmentManager.beginTransaction().add(R.id.liveEventChatFragmentContainer, liveChatFragment).commit()
            }
            openMedia(mediaModel = it, shouldOpenLiveEvent = true)
            hideLiveButton()
        }
    }

    private fun observeHasAccessLiveVideoLiveData() {
        // The observer object holds the purchase-or-open logic and is bound to this activity.
        mainViewModel.getHasAccessLiveVideoLiveData().observeNonNull(this, HasAccessLiveVideoObserver(this))
    }
}
