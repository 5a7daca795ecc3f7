/*
 * Runs MainActivity as login leaves it. It covers copying Firestore collections into Realm and
 * following their changes, toolbar navigation and the unread-message dot, the shop and news web
 * tabs, the media feed with its player, the tab-reload broadcast and the web view screen for
 * reward links. Each test starts TestBackend and signs up itself, then launch() opens the
 * activity. Data goes in through seed(), which writes a Firestore document with merge and idles.
 * It is read back through has(), which looks up the default Realm by its id field. stopKoin runs
 * after every test.
 */
package com.briverix.theglorioussons.ui.main

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.ConnectivityManager
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.TestBackend
import com.briverix.theglorioussons.data.local.model.AlbumRealm
import com.briverix.theglorioussons.data.local.model.BadgeRealm
import com.briverix.theglorioussons.data.local.model.ConcertRealm
import com.briverix.theglorioussons.data.local.model.MediaRealm
import com.briverix.theglorioussons.data.local.model.MerchRealm
import com.briverix.theglorioussons.data.local.model.ProfileRealm
import com.briverix.theglorioussons.data.local.model.RewardRealm
import com.briverix.theglorioussons.data.local.pref.ChatUnconsumedMessagesPref
import com.briverix.theglorioussons.ui.chat.ChatActivity
import com.briverix.theglorioussons.ui.login.LoginActivity
import com.briverix.theglorioussons.ui.main.collection.CollectionViewPagerFragment
import com.briverix.theglorioussons.ui.main.media.MediaFragment
import com.briverix.theglorioussons.ui.main.mediaplayer.MediaPlayerView
import com.briverix.theglorioussons.ui.main.news.NewsFragment
import com.briverix.theglorioussons.ui.main.shop.ShopFragment
import com.briverix.theglorioussons.ui.profile.ProfileActivity
import com.briverix.theglorioussons.ui.webview.WebViewActivity
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.google.firebase.storage.FirebaseStorage
import io.realm.Realm
import io.realm.RealmModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.koin.java.KoinJavaComponent.getKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {

    @After
    fun tearDown() = stopKoin()

    @Test
    fun mainScreenCopiesFirestoreIntoRealmAndFollowsItsChanges() {
        TestBackend.start()
        val uid = TestBackend.signUp("sync@test.com", "syncer")
        seed("stamps", "s1", mapOf("name" to "Stamp", "date" to "2020-01-01", "photo" to "p", "stamp" to "s"))
        // Whole numbers are given as Long, the type Firestore uses for integers.
        seed("rewards", "r1", mapOf("description" to "d", "image" to "i", "title" to "Reward", "order" to 1L, "requiredStamps" to 1L))
        seed("concerts", "c1", mapOf("venue" to "v", "date" to "2020-01-01", "city" to "c", "country" to "k", "notes" to "n"))
        seed("albums", "a1", mapOf("photo" to "p", "title" to "Album", "subtitle" to "s", "order" to 1L))
        seed("merch", "m1", mapOf("image" to "i", "title" to "Shirt", "order" to 1L))
        seed("feeds", "f1", feed("Photo", "1"))

        val controller = launch()
        val activity = controller.get()
        // The signed-up user's profile is also copied, keyed by its uid.
        assertTrue(has(BadgeRealm::class.java, "s1") && has(RewardRealm::class.java, "r1") && has(ConcertRealm::class.java, "c1")
            && has(AlbumRealm::class.java, "a1") && has(MerchRealm::class.java, "m1") && has(MediaRealm::class.java, "f1")
            && has(ProfileRealm::class.java, uid))
        // After startup the home tab is shown: the collection pager with the home title, the
        // loading layout hidden, the screen locked to portrait and the FCM token text hidden.
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer) is CollectionViewPagerFragment)
        assertEquals(activity.getString(R.string.navigation_title_home), activity.findViewById<TextView>(R.id.toolbarTitle).text)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.mainLoadingLayout).visibility)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.shareFcmTokenTextView).visibility)

        // Documents added later reach Realm through the snapshot listeners.
        seed("stamps", "s2", mapOf("name" to "Stamp 2", "date" to "2020-01-02", "photo" to "p", "stamp" to "s"))
        // s2 and f2 are written after launch, so they can only reach Realm through live listeners.
        seed("feeds", "f2", feed("Photo 2", "1"))
        assertTrue(has(BadgeRealm::class.java, "s2") && has(MediaRealm::class.java, "f2"))

        // Back on the home tab with nothing open keeps the screen.
        activity.onBackPressed()
        // On the home tab with nothing open, Back keeps the activity.
        assertFalse(activity.isFinishing)

        // Once the screen is gone, its listeners are gone too.
        controller.pause().stop().destroy()
        // s3 is written after destroy(). Its absence shows the listeners were removed along with
        // the screen.
        seed("stamps", "s3", mapOf("name" to "Stamp 3", "date" to "2020-01-03", "photo" to "p", "stamp" to "s"))
        assertFalse(has(BadgeRealm::class.java, "s3"))
    }

    @Test
    fun toolbarOpensSettingsPassbookAndChatAndShowsTheUnreadDot() {
        TestBackend.start()
        TestBackend.signUp("toolbar@test.com", "toolbar")
        val controller = launch()
        val activity = controller.get()
        // With no messages yet, the unread dot starts hidden.
        val dot = activity.findViewById<View>(R.id.newMessageImageView)
        assertEquals(View.GONE, dot.visibility)

        // Settings and passbook both open ProfileActivity and differ only in the
        // ProfileInformation extra they pass.
        activity.findViewById<View>(R.id.settingsButton).performClick()
        assertEquals(ProfileActivity.ProfileInformation.PROFILE_EDIT, nextProfileInformation(activity))
        activity.findViewById<View>(R.id.passbookButton).performClick()
        assertEquals(ProfileActivity.ProfileInformation.PROFILE_PASSPORT, nextProfileInformation(activity))
        activity.findViewById<View>(R.id.chatButton).performClick()
        // The chat button opens ChatActivity directly.
        assertEquals(ChatActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        // A new-message broadcast shows the dot; on resume it follows the stored unread channels.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(
            Intent(MainActivity.ACTION_NEW_MESSAGE).putExtra(MainActivity.EXTRA_CHANNEL_UPDATED, true))
        // LocalBroadcastManager.sendBroadcast delivers on the main looper, so the dot is checked
        // only after idle().
        TestBackend.idle()
        assertEquals(View.VISIBLE, dot.visibility)
        // On resume the dot is recomputed from ChatUnconsumedMessagesPref, overriding the
        // broadcast. An empty list hides it; one channel SID shows it.
        getKoin().get<ChatUnconsumedMessagesPref>().saveUnconsumedChannelSids(emptyList())
        controller.pause().resume()
        assertEquals(View.GONE, dot.visibility)
        getKoin().get<ChatUnconsumedMessagesPref>().saveUnconsumedChannelSids(listOf("CH1"))
        controller.pause().resume()
        assertEquals(View.VISIBLE, dot.visibility)

        // The toolbar buttons belong to the home tab only.
        activity.findViewById<View>(R.id.navigationItemNews).performClick()
        // The news tab hides the settings button; the profile tab shows it again.
        TestBackend.idle()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.settingsButton).visibility)
        activity.findViewById<View>(R.id.navigationItemProfile).performClick()
        TestBackend.idle()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.settingsButton).visibility)
    }

    @Test
    fun shopAndNewsTabsLoadTheirPagesOrAskForTheNetwork() {
        TestBackend.start()
        TestBackend.signUp("web@test.com", "webber")
        val activity = launch().get()

        activity.findViewById<View>(R.id.navigationItemShop).performClick()
        TestBackend.idle()
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer) is ShopFragment)
        assertEquals(activity.getString(R.string.navigation_title_shop), activity.findViewById<TextView>(R.id.toolbarTitle).text)
        // The shop tab loads shop_url into its WebView.
        assertEquals(activity.getString(R.string.shop_url), shadowOf(activity.findViewById<WebView>(R.id.shopWebView)).lastLoadedUrl)

        // Offline, the news tab asks for the network instead of loading.
        val connectivity = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A null active network makes the device look offline to ConnectivityManager.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        activity.findViewById<View>(R.id.navigationItemNews).performClick()
        TestBackend.idle()
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer) is NewsFragment)
        assertEquals(activity.getString(R.string.enable_network), ShadowToast.getTextOfLatestToast())
        // Offline, the news WebView loads nothing, so lastLoadedUrl stays null.
        assertEquals(null, shadowOf(activity.findViewById<WebView>(R.id.newsWebView)).lastLoadedUrl)
    }

    @Test
    fun mediaTabShowsTheFeedResolvesStoragePathsAndOpensVideos() {
        TestBackend.start()
        TestBackend.signUp("media@test.com", "medianer")
        // Both files are uploaded before seeding, so their download URLs exist when the feed paths
        // are resolved.
        val photoUrl = store("feed/photo.jpg")
        val videoUrl = store("feed/video.mp4")
        seed("feeds", "photo", feed("Photo", "1"))
        // The photo item has type 1. The video item has type 3 and its own video path.
        seed("feeds", "video", feed("Video", "3") + mapOf("video" to "feed/video.mp4"))
        val activity = launch().get()

        activity.findViewById<View>(R.id.navigationItemMedia).performClick()
        TestBackend.idle()
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer) is MediaFragment)
        val list = activity.findViewById<RecyclerView>(R.id.mediaRecyclerView)
        // The feed is a grid of two columns.
        assertEquals(2, (list.layoutManager as GridLayoutManager).spanCount)
        // Children exist only after measure and layout. getChildAt below depends on both.
        list.measure(0, 0)
        list.layout(0, 0, 1000, 2000)
        TestBackend.idle()
        assertEquals(2, list.adapter!!.itemCount)

        // The Storage paths are turned into download URLs and saved back to Realm.
        val stored = Realm.getDefaultInstance().where(MediaRealm::class.java).equalTo("id", "video").findFirst()!!
        // Both feed items share feed/photo.jpg, so the video item's photoUrl equals the photo
        // item's download URL. hasParsedUrl marks that the paths were resolved and saved back.
        assertTrue(stored.hasParsedUrl)
        assertEquals(photoUrl, stored.photoUrl)
        assertEquals(videoUrl, stored.videoUrl)

        // Only the video item opens the player.
        val titles = (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.mediaTitle).text.toString() }
        list.getChildAt(titles.indexOf("Photo")).performClick()
        // Tapping the photo item leaves the player closed; tapping the video item opens it.
        assertFalse(activity.findViewById<MediaPlayerView>(R.id.mediaPlayerView).isMediaPlayerOpened)
        list.getChildAt(titles.indexOf("Video")).performClick()
        assertTrue(activity.findViewById<MediaPlayerView>(R.id.mediaPlayerView).isMediaPlayerOpened)

        // A view rebuilt while the fragment lives on lists the feed again.
        val media = activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer)!!
        // Detach and attach destroy and rebuild the fragment's view while the fragment instance
        // lives on. commitNow applies each step at once, so the new list can be checked right
        // away.
        activity.supportFragmentManager.beginTransaction().detach(media).commitNow()
        activity.supportFragmentManager.beginTransaction().attach(media).commitNow()
        assertEquals(2, activity.findViewById<RecyclerView>(R.id.mediaRecyclerView).adapter?.itemCount)
    }

    @Test
    fun selectionScreenBroadcastReloadsTheProfile() {
        TestBackend.start()
        TestBackend.signUp("tabs@test.com", "tabber")
        val activity = launch().get()
        val loading = activity.findViewById<View>(R.id.mainLoadingLayout)
        val broadcasts = LocalBroadcastManager.getInstance(activity)

        // sendBroadcastSync delivers before it returns, so visibility can be checked with no
        // idle(). false leaves loading hidden; true shows it until the reload ends after idle().
        broadcasts.sendBroadcastSync(Intent(MainActivity.ACTION_UPDATE_TABS).putExtra(MainActivity.EXTRA_UPDATE_TABS, false))
        assertEquals(View.GONE, loading.visibility)
        broadcasts.sendBroadcastSync(Intent(MainActivity.ACTION_UPDATE_TABS).putExtra(MainActivity.EXTRA_UPDATE_TABS, true))
        assertEquals(View.VISIBLE, loading.visibility)
        TestBackend.idle()
        assertEquals(View.GONE, loading.visibility)
        // After the reload the home collection pager is shown again.
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer) is CollectionViewPagerFragment)
    }

    @Test
    fun rewardLinkOpensInTheWebViewScreenAndClosesWithOk() {
        TestBackend.start()
        TestBackend.signUp("link@test.com", "linker")
        val activity = launch().get()

        // loadUrlContent starts WebViewActivity for a result with request code 101.
        activity.loadUrlContent("https://studio.example/reward", "Reward page")
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(101, started.requestCode)
        // The page is built from the started intent, so it gets the URL and title that
        // loadUrlContent put there.
        val page = Robolectric.buildActivity(WebViewActivity::class.java, started.intent).setup().get()
        assertEquals("Reward page", page.findViewById<TextView>(R.id.urlToolbarTitle).text)
        assertEquals("https://studio.example/reward", shadowOf(page.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
        page.findViewById<View>(R.id.urlCloseButton).performClick()
        // The close button sets RESULT_OK and finishes the page.
        assertEquals(Activity.RESULT_OK, shadowOf(page).resultCode)
        assertTrue(page.isFinishing)

        val noTitle = Intent(activity, WebViewActivity::class.java).putExtra(WebViewActivity.WEB_VIEW_DATA_URL_EXTRA, "https://studio.example/x")
        // An intent with a URL but no title makes the page finish during setup.
        assertTrue(Robolectric.buildActivity(WebViewActivity::class.java, noTitle).setup().get().isFinishing)
    }

    /** Starts the main screen as login leaves it. */
    private fun launch(): ActivityController<MainActivity> {
        // The beta-user flag is false here, as in every test in this class.
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
            .putExtra(LoginActivity.EXTRA_IS_BETA_USER, false)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { TestBackend.idle() }
    }

    private fun seed(collection: String, id: String, data: Map<String, Any>) {
        // merge writes only the given fields. idle() lets listeners and Realm copies run before
        // the caller checks them.
        FirebaseFirestore.getInstance().collection(collection).document(id).set(data, SetOptions.merge())
        TestBackend.idle()
    }

    /**
     * Gives the shared fields of a feed document. type is a string, as in "1" for a photo and "3"
     * for a video, and photo is a Storage path, not a URL.
     */
    private fun feed(title: String, type: String) = mapOf("date" to "2020-05-01T10:00:00.000Z", "photo" to "feed/photo.jpg",
        "text" to "text", "title" to title, "type" to type, "width" to 100L, "height" to 100L)

    /** Uploads a file to the Storage stand-in and returns its download URL. */
    private fun store(path: String): String {
        // A small temporary file gives putFile something to upload.
        val file = File.createTempFile("media", ".bin").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val ref = FirebaseStorage.getInstance().reference.child(path)
        ref.putFile(android.net.Uri.fromFile(file))
        // downloadUrl.result is read without waiting. Tasks.getResult throws IllegalStateException
        // if the task has not completed yet.
        return ref.downloadUrl.result.toString()
    }

    /**
     * Matches on the id field only and returns false when no object has it.
     */
    private fun <T : RealmModel> has(type: Class<T>, id: String) = Realm.getDefaultInstance().where(type).equalTo("id", id).findFirst() != null

    private fun nextProfileInformation(activity: Activity): Any? {
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(ProfileActivity::class.java.name, next.component!!.className)
        // Consumes the next started activity and asserts it is ProfileActivity. It then scans
        // every extra and returns the single ProfileInformation value; single throws if there are
        // none or more than one.
        return next.extras!!.keySet().map { next.extras!!.get(it) }.single { it is ProfileActivity.ProfileInformation }
    }
}
