/*
 * Drives the album and concert selection screens under Robolectric against the test backend, for a
 * fan whose profile owns nothing yet. Each test signs up or reuses one fan and seeds two albums,
 * three concerts and one shared image through the CollectionSeed helpers. MainActivity is built
 * first in both tests, then the selection screen, and each test checks what it writes back to the
 * Firestore profile. The album test also checks the Realm copy, the tab-update broadcast and the
 * tab label, and the concert test checks the search box.
 */
package com.briverix.theglorioussons.ui.main.collection

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import android.widget.EditText
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.TestBackend
import com.briverix.theglorioussons.data.local.model.ProfileRealm
import com.briverix.theglorioussons.ui.main.MainActivity
import com.briverix.theglorioussons.ui.main.collection.CollectionSeed.doc
import com.briverix.theglorioussons.ui.main.collection.CollectionSeed.findText
import com.briverix.theglorioussons.ui.main.collection.CollectionSeed.image
import com.briverix.theglorioussons.ui.main.collection.CollectionSeed.profile
import com.briverix.theglorioussons.ui.main.collection.CollectionSeed.row
import com.briverix.theglorioussons.ui.main.collection.CollectionSeed.texts
import com.briverix.theglorioussons.ui.main.collection.album.AlbumsFragment
import com.briverix.theglorioussons.ui.main.collection.selection.AlbumSelectionActivity
import com.briverix.theglorioussons.ui.main.collection.selection.ConcertSelectionActivity
import com.google.android.material.tabs.TabLayout
import com.google.firebase.auth.FirebaseAuth
import io.realm.Realm
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 20 (placeholders), 26 and 27: a fan who owns nothing picks albums and concerts. */
@RunWith(RobolectricTestRunner::class)
class SelectionTest {

    /**
     * Clears the global Koin context so that nothing started in one test carries into the next.
     */
    @After
    fun tearDown() = stopKoin()

    /**
     * Reuses the current uid when there is one, so in the second test the seed writes below land
     * on the same document ids instead of adding new ones.
     */
    private fun signUpCara(): String {
        TestBackend.start()
        // Auth, Firestore and Realm keep their state for the whole class: one fan for both tests.
        val uid = FirebaseAuth.getInstance().uid ?: TestBackend.signUp("cara@fans.test", "cara", "Cara")
        // The order field sets the list order, al1 (1) before al2 (2); the album test later adds
        // orders 0 and -1 to put albums in front of these.
        doc("albums/al1", mapOf("photo" to "img/a.png", "title" to "First", "subtitle" to "2010", "order" to 1L))
        doc("albums/al2", mapOf("photo" to "img/a.png", "title" to "Second", "subtitle" to "2012", "order" to 2L))
        // The concert test expects this same order on screen, Rockefeller, Paradiso, Vega, which
        // is also newest date first.
        concert("c1", "Rockefeller", "2019-05-01", "Oslo", "Norway")
        concert("c2", "Paradiso", "2018-03-02", "Amsterdam", "Netherlands")
        concert("c3", "Vega", "2017-11-11", "Copenhagen", "Denmark")
        // Every seeded album, including the two added later in the album test, uses this one image
        // path.
        image("img/a.png")
        return uid
    }

    private fun concert(id: String, venue: String, date: String, city: String, country: String) =
        doc("concerts/$id", mapOf("venue" to venue, "date" to date, "city" to city, "country" to country, "notes" to ""))

    /**
     * The fan's own profile is the Realm row with isPublicProfile false; the !! fails the test at
     * once if it is not stored.
     */
    private fun ownProfileRealm() = Realm.getDefaultInstance().where(ProfileRealm::class.java)
        .equalTo("isPublicProfile", false).findFirst()!!

    @Test
    fun albumPlaceholdersThenTheSelectionSavesAndTheTabShowsIt() {
        val uid = signUpCara()
        // setup() takes the activity through create, start and resume, so the main screen starts
        // loading its tabs at once.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        // Returns null until the AlbumsFragment nested in the main container and its view exist,
        // which lets the waits below poll it safely.
        fun albums() = main.supportFragmentManager.findFragmentById(R.id.fragmentContainer)!!.childFragmentManager
            .fragments.filterIsInstance<AlbumsFragment>().firstOrNull()?.view?.findViewById<RecyclerView>(R.id.badgesRecyclerView)
        // Waits for more than one row: a fan who owns no albums gets placeholder rows.
        TestBackend.awaitIdle { albums()?.let { it.childCount > 1 } == true }
        TestBackend.idle()
        // Four placeholders, not the two seeded albums, because the profile has no album ids yet.
        assertEquals(listOf("First record", "Second record", "Third record", "Fourth record"),
            texts(albums()!!, R.id.itemAlbumTitleTextView))

        // The click only records the started intent; the next line builds AlbumSelectionActivity
        // from that intent so its extras reach the screen.
        findText(row(albums()!!, "Select"), "Select")!!.performClick()
        val selection = Robolectric.buildActivity(AlbumSelectionActivity::class.java,
            shadowOf(main).nextStartedActivity).setup().get()
        TestBackend.idle()
        val items = selection.findViewById<RecyclerView>(R.id.itemsRecyclerView)
        // The picker lists the seeded albums by order, not only owned ones.
        assertEquals(listOf("First", "Second"), texts(items, R.id.itemAlbumTitleTextView))
        // Albums added in front take the recycled rows: one without a subtitle, then one with a subtitle.
        doc("albums/al0", mapOf("photo" to "img/a.png", "title" to "Zero", "subtitle" to "", "order" to 0L))
        TestBackend.awaitIdle { texts(items, R.id.itemAlbumTitleTextView).contains("Zero") }
        doc("albums/alm", mapOf("photo" to "img/a.png", "title" to "Minus", "subtitle" to "2008", "order" to -1L))
        TestBackend.awaitIdle { texts(items, R.id.itemAlbumTitleTextView).contains("Minus") }
        // Minus takes the row Zero used; a visible subtitle here shows that binding sets the
        // subtitle's visibility both ways, not only to hidden.
        assertEquals(View.VISIBLE, row(items, "Minus").findViewById<View>(R.id.itemAlbumSubtitleTextView).visibility)
        // Second is picked before First; the saved ids keep this click order (al2, al1), not the
        // display order.
        row(items, "Second").performClick()
        row(items, "First").performClick()
        TestBackend.idle()

        // Registered before Done so that the broadcast sent while saving is caught;
        // LocalBroadcastManager delivers through the main looper, which the idle calls run.
        var broadcast: Intent? = null
        LocalBroadcastManager.getInstance(selection).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { broadcast = intent }
        }, IntentFilter("ACTION_UPDATE_TABS"))
        selection.findViewById<View>(R.id.doneButton).performClick()
        TestBackend.idle()
        // The Firestore profile gets the picked ids in click order and a count of 2.
        assertEquals(listOf("al2", "al1"), profile(uid)["albums"])
        assertEquals(2L, profile(uid)["noOfAlbums"])
        // The Realm copy of the own profile holds the same ids in the same order as Firestore.
        assertEquals(listOf("al2", "al1"), ownProfileRealm().albumIds.toList())
        assertTrue(broadcast!!.getBooleanExtra("EXTRA_UPDATE_TABS", false))
        // Two more idle passes let the screen close after the save; only then is isFinishing
        // checked.
        TestBackend.idle(2)
        assertTrue(selection.isFinishing)

        // Pausing and resuming the main screen makes the album tab show the owned albums by order
        // in place of the placeholders.
        controller.pause().resume()
        TestBackend.awaitIdle { texts(albums()!!, R.id.itemAlbumTitleTextView) == listOf("First", "Second") }
        assertEquals(listOf("First", "Second"), texts(albums()!!, R.id.itemAlbumTitleTextView))
        // The tab title carries the owned count, 2 here.
        assertEquals("Albums (2)", main.findViewById<TabLayout>(R.id.badgesTabs).getTabAt(0)!!.text)
    }

    @Test
    fun concertSearchFiltersByVenueCountryCityOrDateAndDoneSaves() {
        val uid = signUpCara()
        // The main screen copies the concerts from Firestore to the device store that the selection reads.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        TestBackend.idle()
        // Built without extras; the concert picker opens with the whole list.
        val selection = Robolectric.buildActivity(ConcertSelectionActivity::class.java).setup().get()
        TestBackend.idle()
        val items = selection.findViewById<RecyclerView>(R.id.itemsRecyclerView)
        // Runs pending work first, so each read sees the list after the last search change.
        fun venues(): List<String> { TestBackend.idle(); return texts(items, R.id.itemConcertTitleTextView) }
        assertEquals(listOf("Rockefeller", "Paradiso", "Vega"), venues())

        val search = selection.findViewById<EditText>(R.id.searchEditText)
        // Each query hits one field of one concert: the venue in upper case, part of a country, a
        // city in lower case, then a date prefix; case is ignored.
        search.setText("VEGA")
        assertEquals(listOf("Vega"), venues())
        search.setText("nether")
        assertEquals(listOf("Paradiso"), venues())
        search.setText("oslo")
        assertEquals(listOf("Rockefeller"), venues())
        search.setText("2017-11")
        assertEquals(listOf("Vega"), venues())
        // A query that matches nothing leaves the list empty rather than showing all concerts.
        search.setText("zzz")
        assertEquals(emptyList<String>(), venues())

        // The clear icon empties the field and brings all three concerts back.
        selection.findViewById<View>(R.id.clearSearchIcon).performClick()
        assertEquals("", search.text.toString())
        assertEquals(listOf("Rockefeller", "Paradiso", "Vega"), venues())

        // One pick after the filter is cleared saves just c2 with a count of 1.
        row(items, "Paradiso").performClick()
        TestBackend.idle()
        selection.findViewById<View>(R.id.doneButton).performClick()
        TestBackend.idle(2)
        assertEquals(listOf("c2"), profile(uid)["concerts"])
        assertEquals(1L, profile(uid)["noOfConcerts"])
        assertTrue(selection.isFinishing)
    }
}
