/*
 * Robolectric tests that drive MainActivity's collection screen and its Rewards tab against the
 * backend that TestBackend sets up. setUp seeds a profile and catalogue documents once per class,
 * writes a PNG for each test, builds the activity and waits until the first page's list has laid
 * out rows. page() finds a live page by matching the view pager adapter's items against the child
 * fragment manager, and openTab() switches pages and waits the same way. Data flows from doc()
 * writes into the fragments' lists, and assertions read rows, started intents, toasts and the
 * stored profile. Seeded state outlives each test, so tests that write to it either restore it or
 * read counts from the profile.
 */
package com.briverix.theglorioussons.ui.main.collection

import android.content.ComponentName
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.TestBackend
import com.briverix.theglorioussons.ui.imagezoom.ImageZoomActivity
import com.briverix.theglorioussons.ui.main.MainActivity
import com.briverix.theglorioussons.ui.main.collection.CollectionSeed.doc
import com.briverix.theglorioussons.ui.main.collection.CollectionSeed.findText
import com.briverix.theglorioussons.ui.main.collection.CollectionSeed.image
import com.briverix.theglorioussons.ui.main.collection.CollectionSeed.profile
import com.briverix.theglorioussons.ui.main.collection.CollectionSeed.row
import com.briverix.theglorioussons.ui.main.collection.CollectionSeed.texts
import com.briverix.theglorioussons.ui.main.collection.badge.BadgesFragment
import com.briverix.theglorioussons.ui.main.collection.merch.MerchFragment
import com.briverix.theglorioussons.ui.main.collection.selection.AlbumSelectionActivity
import com.briverix.theglorioussons.ui.main.collection.selection.ConcertSelectionActivity
import com.briverix.theglorioussons.ui.main.mediaplayer.MediaPlayerView
import com.briverix.theglorioussons.ui.main.scanner.QRScannerActivity
import com.fenrera.mediaplayer.service.MediaPlayerService
import com.briverix.theglorioussons.ui.profile.ProfileActivity
import com.briverix.theglorioussons.ui.publicprofile.PublicUserActivity
import com.briverix.theglorioussons.ui.webview.WebViewActivity
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.tabs.TabLayout
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Jobs 12, 13, 15, 20–25 and 29: the collection of a signed-in fan, from the Profile and Rewards tabs. */
@RunWith(RobolectricTestRunner::class)
class CollectionTest {

    /**
     * Kept beside the activity so scan() can pause and resume the main screen around the scanner
     * activity.
     */
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var main: MainActivity

    @Before
    fun setUp() {
        TestBackend.start()
        // Firestore, Auth and Realm keep their state for the whole class; Storage files are per test.
        if (FirebaseAuth.getInstance().currentUser == null) {
            // Runs only while no user is signed in, so only the first test of the class seeds. The
            // profile counters match its lists: a merch total of 2 comes from the single entry m1
            // with count 2, and the rewards list leaves r4 out, which the rewards test expects to
            // show as locked.
            TestBackend.signUp("anna@fans.test", "anna", "Anna", extra = mapOf("city" to "Oslo",
                "country" to "Norway", "verified" to true, "noOfAlbums" to 1L, "noOfConcerts" to 1L,
                "noOfStamps" to 1L, "noOfMerch" to 2L, "albums" to listOf("al1"), "concerts" to listOf("c1"),
                "stamps" to listOf("s1"), "merch" to listOf(hashMapOf("id" to "m1", "count" to 2L)),
                "rewards" to listOf("r1", "r2", "r3")))
            doc("albums/al1", mapOf("photo" to "img/a.png", "title" to "First", "subtitle" to "2010", "order" to 1L))
            // al2 exists in the catalogue but not in the profile's albums, so the albums tab lists
            // only the first title.
            doc("albums/al2", mapOf("photo" to "img/a.png", "title" to "Second", "subtitle" to "2012", "order" to 2L))
            doc("concerts/c1", mapOf("venue" to "Rockefeller", "date" to "2019-05-01", "city" to "Oslo",
                "country" to "Norway", "notes" to ""))
            doc("stamps/s1", mapOf("name" to "Tour", "date" to "2019-05-01", "photo" to "img/a.png", "stamp" to "img/a.png"))
            doc("stamps/s2", mapOf("name" to "Festival", "date" to "2019-06-01", "photo" to "img/a.png", "stamp" to "img/a.png"))
            // Orders 1, 2 and 3 list the shirt, cap and mug in that sequence; only m1 is owned, so
            // the other two show dimmed until a scan adds m3.
            doc("merch/m1", mapOf("image" to "img/a.png", "title" to "Shirt", "order" to 1L))
            doc("merch/m2", mapOf("image" to "img/a.png", "title" to "Cap", "order" to 2L))
            doc("merch/m3", mapOf("image" to "img/a.png", "title" to "Mug", "order" to 3L))
            // The one code under m3, still unvalidated; the scan test validates it with "m3-q1",
            // which is why its second scan of the same code is refused.
            doc("merch/m3/qrcodes/q1", mapOf("validated" to false))
            // Types traced through the rewards test: "2" opens the photo overlay, "3" the media
            // player and "5" WebViewActivity, with content carrying the image path or the URL.
            reward("r1", "Backstage photo", "2", "img/a.png")
            reward("r2", "Studio video", "3", "https://video.test/studio.mp4")
            reward("r3", "Liner notes", "5", "https://notes.test/liner")
            reward("r4", "Golden ticket", "5", "https://notes.test/gold")
        }
        // Written for every test, because Storage files do not outlive a test; every seeded
        // document points at this one path.
        image("img/a.png")
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        main = controller.get()
        // The list must hold more than one child before any test reads rows from page 0, since the
        // first child is only the header row.
        TestBackend.awaitIdle { collection() != null && page<Fragment>(0)?.view?.let { list(it).childCount > 1 } == true }
    }

    /**
     * Stops the global Koin context after each test, so a context left over from one test does not
     * carry into the next activity.
     */
    @After
    fun tearDown() = stopKoin()

    /**
     * All rewards share order 1 and requiredStamps 1; only title, type and content vary.
     */
    private fun reward(id: String, title: String, type: String, content: String) = doc("rewards/$id", mapOf(
        "title" to title, "description" to "Collect more", "image" to "img/a.png", "order" to 1L,
        "requiredStamps" to 1L, "content" to content, "type" to type, "unlocked" to "Yours"))

    /**
     * Null until the collection fragment is attached to the container, which setUp waits for.
     */
    private fun collection() = main.supportFragmentManager.findFragmentById(R.id.fragmentContainer) as? CollectionViewPagerFragment

    /**
     * Matches by identity (===), so it relies on the adapter returning the same fragment instance
     * for an index; fragments without a view are skipped, making the result null until the page
     * has been created.
     */
    private inline fun <reified T> page(index: Int): T? = collection()!!.childFragmentManager.fragments
        .firstOrNull { it.view != null && (collection()!!.requireView().findViewById<ViewPager>(R.id.badgeViewPager)
            .adapter as CollectionViewPagerAdapter).getItem(index) === it } as? T

    /**
     * Every collection page and the Rewards screen use this same list id.
     */
    private fun list(view: View): RecyclerView = view.findViewById(R.id.badgesRecyclerView)

    /** Shows tab [index] and waits until its list holds more than the header row. */
    private fun openTab(index: Int): RecyclerView {
        // Setting the current item makes the pager create that page if it does not exist yet.
        collection()!!.requireView().findViewById<ViewPager>(R.id.badgeViewPager).currentItem = index
        TestBackend.awaitIdle { page<Fragment>(index)?.view?.let { list(it).childCount > 1 } == true }
        return list(page<Fragment>(index)!!.requireView())
    }

    @Test
    fun profileTabShowsHeaderAndCountedTabsAndOpensTheEditor() {
        // Tab titles carry the profile's counters in parentheses, e.g. "Albums (1)" from
        // noOfAlbums 1.
        val tabs = main.findViewById<TabLayout>(R.id.badgesTabs)
        // The merch count grows when the scan test runs first.
        assertEquals(listOf("Albums (1)", "Shows (1)", "Stamps (1)", "Merch (${profile(FirebaseAuth.getInstance().uid!!)["noOfMerch"]})"),
            (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        assertEquals("Anna", main.findViewById<TextView>(R.id.nameTextView).text.toString())
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.verifiedImageView).visibility)
        // City and country are joined with a comma and a space.
        assertEquals("Oslo, Norway", main.findViewById<TextView>(R.id.locationTextView).text.toString())

        // A tap on the header of one's own profile opens ProfileActivity in edit mode.
        main.findViewById<View>(R.id.profileContainer).findViewById<View>(R.id.rootLayout).performClick()
        val editor = shadowOf(main).nextStartedActivity
        assertEquals(ProfileActivity::class.java.name, editor.component!!.className)
        assertEquals(ProfileActivity.ProfileInformation.PROFILE_EDIT, editor.getSerializableExtra("PROFILE_INFORMATION_EXTRA"))
    }

    @Test
    fun viewRebuiltWhileTheFragmentLivesShowsTheTabsAndListsAgain() {
        val fragment = collection()!!
        // Detach destroys the fragment's view but keeps the instance; attach then rebuilds it, so
        // this checks that a new view is filled again from data the fragment already holds.
        main.supportFragmentManager.beginTransaction().detach(fragment).commitNow()
        main.supportFragmentManager.beginTransaction().attach(fragment).commitNow()
        // Waits for the adapter rather than for rows, because the rebuilt list may still be empty
        // at first.
        TestBackend.awaitIdle { page<Fragment>(0)?.view?.let { list(it).adapter != null } == true }
        assertEquals("Albums (1)", main.findViewById<TabLayout>(R.id.badgesTabs).getTabAt(0)!!.text.toString())
        assertEquals(listOf("First"), texts(list(page<Fragment>(0)!!.requireView()), R.id.itemAlbumTitleTextView))
    }

    @Test
    fun publicProfileHeaderHasUnknownLocationNoEditorAndNoScanner() {
        // Has a city but no country, and the header then shows the fallback text instead of the
        // city alone.
        doc("profiles/ben", mapOf("id" to "ben", "name" to "Ben", "username" to "ben", "email" to "ben@fans.test",
            "qrCode" to "ben", "city" to "Bergen", "noOfMerch" to 0L))
        val public = Robolectric.buildActivity(PublicUserActivity::class.java,
            Intent().putExtra(PublicUserActivity.PUBLIC_USER_ID_EXTRA, "ben")).setup().get()
        TestBackend.awaitIdle { public.findViewById<TextView>(R.id.nameTextView)?.text?.toString() == "Ben" }
        assertEquals("Somewhere out there", public.findViewById<TextView>(R.id.locationTextView).text.toString())
        val header = public.findViewById<View>(R.id.profileContainer).findViewById<View>(R.id.rootLayout)
        // No click listener on another user's header means no way into the editor.
        assertFalse(header.hasOnClickListeners())

        val fragment = public.supportFragmentManager.fragments.filterIsInstance<CollectionViewPagerFragment>().first()
        // Index 3 is the merch page.
        fragment.requireView().findViewById<ViewPager>(R.id.badgeViewPager).currentItem = 3
        TestBackend.idle()
        val merch = fragment.childFragmentManager.fragments.filterIsInstance<MerchFragment>().first()
        assertEquals(View.GONE, merch.requireView().findViewById<View>(R.id.merchQRScannerButton).visibility)
    }

    @Test
    fun albumsTabShowsOwnedAlbumsAndOpensTheAlbumSelection() {
        // setUp already waited for page 0, so its list can be read without openTab.
        val albums = list(page<Fragment>(0)!!.requireView())
        assertEquals(listOf("First"), texts(albums, R.id.itemAlbumTitleTextView))
        // findText searches inside the row to return the TextView that carries the click.
        findText(row(albums, "Select"), "Select")!!.performClick()
        assertEquals(AlbumSelectionActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun concertsTabListsAttendedShowsAndOpensTheConcertSelection() {
        // Index 1 is the shows page.
        val concerts = openTab(1)
        assertEquals(listOf("Rockefeller"), texts(concerts, R.id.itemConcertTitleTextView))
        // The subtitle joins date, city and country as "date · city, country".
        assertNotNull(findText(row(concerts, "Rockefeller"), "2019-05-01 · Oslo, Norway"))
        findText(row(concerts, "Select"), "Select")!!.performClick()
        assertEquals(ConcertSelectionActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun stampOpensFullScreenAndSharesItsImage() {
        val stamps = openTab(2)
        // Only the collected stamp is listed (the view model keeps the profile's stamps).
        assertEquals(listOf("Tour"), texts(stamps, R.id.badgeItemTextView))
        // The tap opens a details overlay inside the collection fragment's own view.
        row(stamps, "Tour").performClick()
        val details = collection()!!.requireView()
        val picture = details.findViewById<ImageView>(R.id.backgroundPictureImageView)
        // The picture must be decoded before sharing, since the share writes its bitmap to the
        // cache.
        TestBackend.awaitIdle { picture.drawable is BitmapDrawable }
        assertEquals(View.VISIBLE, details.findViewById<View>(R.id.badgeDetailsRootLayout).visibility)
        assertEquals(View.VISIBLE, details.findViewById<View>(R.id.shareButton).visibility)

        details.findViewById<View>(R.id.shareButton).performClick()
        // Sharing wraps an ACTION_SEND intent in a chooser.
        val chooser = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("image/*", send.type)
        // The image goes out as a content URI from the app's FileProvider authority, backed by
        // images/image.png in the cache directory.
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content", uri.scheme)
        assertEquals("com.briverix.theglorioussons.fileprovider", uri.authority)
        assertTrue(File(main.cacheDir, "images/image.png").length() > 0)
    }

    @Test
    fun merchShowsOwnedCountsDimsTheRestAndZoomsOwnedItems() {
        val merch = openTab(3)
        // Ownership is applied after the rows bind, so the test waits for the shirt's count to
        // appear.
        TestBackend.awaitIdle { row(merch, "Shirt").findViewById<View>(R.id.merchItemCount).visibility == View.VISIBLE }
        val shirt = row(merch, "Shirt")
        // The count comes from the profile's merch entry for m1, count 2.
        assertEquals("2", shirt.findViewById<TextView>(R.id.merchItemCount).text.toString())
        val cap = row(merch, "Cap")
        // An unowned item is drawn at alpha 0.3, with no count and no click listener.
        assertEquals(0.3f, cap.alpha, 0.001f)
        assertEquals(View.GONE, cap.findViewById<View>(R.id.merchItemCount).visibility)
        assertFalse(cap.hasOnClickListeners())

        // An owned item opens the zoom screen with the image path and a URI for the bitmap.
        shirt.performClick()
        val zoom = shadowOf(main).nextStartedActivity
        assertEquals(ImageZoomActivity::class.java.name, zoom.component!!.className)
        assertEquals("img/a.png", zoom.getStringExtra(ImageZoomActivity.IMAGE_URL_EXTRA))
        assertNotNull(zoom.getParcelableExtra<Uri>(ImageZoomActivity.IMAGE_BITMAP_EXTRA))

        // Moved to the end, the shirt leaves its recycled row to the cap nobody owns.
        doc("merch/m1", mapOf("order" to 9L))
        // With order 9 the list becomes cap (2), mug (3), shirt (9); waiting for both the first
        // title and the dim alpha ensures the recycled row was rebound before its listener is
        // checked.
        TestBackend.awaitIdle { texts(merch, R.id.badgeItemTextView).firstOrNull() == "Cap" && row(merch, "Cap").alpha == 0.3f }
        assertFalse(row(merch, "Cap").hasOnClickListeners())
        // Restored because Firestore state is shared with the other tests.
        doc("merch/m1", mapOf("order" to 1L))
        TestBackend.awaitIdle { texts(merch, R.id.badgeItemTextView).firstOrNull() == "Shirt" }
    }

    @Test
    fun scannedMerchCodeAddsOneAndBadCodesAreRefused() {
        val merch = openTab(3)
        val fab = page<MerchFragment>(3)!!.requireView().findViewById<FloatingActionButton>(R.id.merchQRScannerButton)
        assertEquals(View.VISIBLE, fab.visibility)

        // A code is the merch id and the code id joined by a hyphen: "m3-q1" resolves to
        // merch/m3/qrcodes/q1.
        scan(fab, "m3-q1")
        TestBackend.awaitIdle { findText(merch, "Mug")?.let { row(merch, "Mug").findViewById<TextView>(R.id.merchItemCount).text } == "1" }
        assertEquals("1", row(merch, "Mug").findViewById<TextView>(R.id.merchItemCount).text.toString())
        val uid = FirebaseAuth.getInstance().uid!!
        // The scan appends an entry with count 1 and raises noOfMerch from 2 to 3.
        assertTrue((profile(uid)["merch"] as List<*>).contains(hashMapOf("id" to "m3", "count" to 1L)))
        assertEquals(3L, profile(uid)["noOfMerch"])
        // The code document is marked validated, so it cannot be used again.
        assertEquals(true, FirebaseFirestore.getInstance().collection("merch").document("m3")
            .collection("qrcodes").document("q1").get().result.data!!["validated"])

        // Without the hyphen the text cannot be split into merch and code ids, and it is refused.
        scan(fab, "m3q1")
        assertEquals("This code is not valid.", ShadowToast.getTextOfLatestToast())
        // q9 has no document under m3.
        scan(fab, "m3-q9")
        assertEquals("This code is not valid.", ShadowToast.getTextOfLatestToast())
        scan(fab, "m3-q1")
        assertEquals("This code has already been used.", ShadowToast.getTextOfLatestToast())
        // Refused scans leave the counter unchanged.
        assertEquals(3L, profile(uid)["noOfMerch"])
    }

    /** Taps the scan button, lets the scanner read [code] and hands its result back to the main screen. */
    private fun scan(fab: View, code: String) {
        // The button starts the scanner for a result, so the request is read from the result
        // queue.
        fab.performClick()
        val request = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(QRScannerActivity::class.java.name, request.component!!.className)
        assertTrue(request.getBooleanExtra("IS_MERCH_SCAN", false))
        // The main screen is paused while the scanner is in front and resumed only after its
        // result is delivered, matching the real lifecycle order.
        controller.pause()
        val scanner = Robolectric.buildActivity(QRScannerActivity::class.java, request).create().start().get()
        // The decoded text is fed straight to the view model instead of the camera.
        scanner.viewModel.handleMerchScannerResult(code)
        TestBackend.awaitIdle { scanner.isFinishing }
        // The scanner's result code and data reach the main activity as the answer to the original
        // request.
        shadowOf(main).receiveResult(request, shadowOf(scanner).resultCode, shadowOf(scanner).resultIntent)
        controller.resume()
        TestBackend.idle()
    }

    @Test
    fun rewardsTabUnlocksOwnedRewardsAndOpensEachKind() {
        // A stamp opened and closed with Back first: the collection's details views share the overlay's ids.
        row(openTab(2), "Tour").performClick()
        // Back closes the stamp details before the Rewards tab opens.
        main.onBackPressed()
        TestBackend.idle(1)
        main.findViewById<View>(R.id.navigationItemRewards).performClick()
        // Waits for more than four children, i.e. at least all four seeded rewards on screen.
        TestBackend.awaitIdle { main.findViewById<RecyclerView>(R.id.badgesRecyclerView)?.let { it.childCount > 4 } == true }
        val rewards = main.findViewById<RecyclerView>(R.id.badgesRecyclerView)
        // r4 is not in the profile's rewards, so it shows the locked layout and takes no taps.
        val locked = row(rewards, "Golden ticket")
        assertEquals(View.VISIBLE, locked.findViewById<View>(R.id.itemRewardLockedLayout).visibility)
        assertFalse(locked.hasOnClickListeners())
        assertEquals(View.GONE, row(rewards, "Liner notes").findViewById<View>(R.id.itemRewardLockedLayout).visibility)
        // A locked reward listed first takes the recycled row of an unlocked one.
        doc("rewards/r0", mapOf("title" to "Signed poster", "description" to "Collect more", "image" to "img/a.png",
            "order" to 0L, "requiredStamps" to 9L, "content" to "https://notes.test/poster", "type" to "5", "unlocked" to "Yours"))
        // r0 sorts first with order 0 and needs 9 stamps while the fan holds 1, so it must bind as
        // locked.
        TestBackend.awaitIdle { texts(rewards, R.id.itemRewardTitleTextView).contains("Signed poster") }
        assertFalse(row(rewards, "Signed poster").hasOnClickListeners())

        // Type "5" opens WebViewActivity for a result, passing the URL and the title.
        row(rewards, "Liner notes").performClick()
        val web = shadowOf(main).nextStartedActivityForResult
        assertEquals(WebViewActivity::class.java.name, web.intent.component!!.className)
        assertEquals("https://notes.test/liner", web.intent.getStringExtra("WEB_VIEW_DATA_URL_EXTRA"))
        assertEquals("Liner notes", web.intent.getStringExtra("WEB_VIEW_TITLE_EXTRA"))

        // Type "2" shows the photo in the details overlay with sharing hidden.
        row(rewards, "Backstage photo").performClick()
        TestBackend.idle()
        val overlay = main.findViewById<View>(R.id.badgeDetailsRootLayout)
        assertEquals(View.VISIBLE, overlay.visibility)
        assertEquals(View.GONE, main.findViewById<View>(R.id.shareButton).visibility)
        // Back closes the photo and brings the bottom bar back.
        main.onBackPressed()
        TestBackend.idle(1)
        // Closing hides the overlay as INVISIBLE, not GONE, and the bar's translation returns to
        // 0.
        assertEquals(View.INVISIBLE, overlay.visibility)
        assertEquals(0f, main.findViewById<View>(R.id.navigationBarLayout).translationY)

        // The host cannot bind the player's service; the test checks that the player opens and starts it.
        val app = RuntimeEnvironment.getApplication()
        // Makes bindService fail for the player's service, so the test can only see that it was
        // started.
        shadowOf(app).declareComponentUnbindable(ComponentName(app, MediaPlayerService::class.java))
        // Type "3" opens the media player.
        row(rewards, "Studio video").performClick()
        TestBackend.idle()
        assertTrue(main.findViewById<MediaPlayerView>(R.id.mediaPlayerView).isMediaPlayerOpened)
        assertEquals(MediaPlayerService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun urlOverlayShowsAPageAndCloses() {
        // Nothing in the app calls loadUrlContent on the collection (rewards use WebViewActivity).
        val fragment = collection()!!
        // The overlay loads the URL in a WebView with JavaScript on and shows the given title.
        fragment.loadUrlContent("https://notes.test/page", "Tour notes")
        TestBackend.idle()
        val view = fragment.requireView()
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.urlContentRootLayout).visibility)
        assertEquals("Tour notes", view.findViewById<TextView>(R.id.urlToolbarTitle).text.toString())
        val web = view.findViewById<WebView>(R.id.webView)
        assertEquals("https://notes.test/page", shadowOf(web).lastLoadedUrl)
        assertTrue(web.settings.javaScriptEnabled)

        // Closing hides the URL overlay as INVISIBLE, like the details overlay.
        view.findViewById<View>(R.id.urlCloseButton).performClick()
        TestBackend.idle(1)
        assertEquals(View.INVISIBLE, view.findViewById<View>(R.id.urlContentRootLayout).visibility)
    }
}
