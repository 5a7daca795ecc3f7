/*
 * Robolectric test that opens PublicUserActivity for another fan's Firestore profile. It checks
 * that the profile is cached in Realm as a public one and that the collection fragment receives
 * the user id, the public flag and the four counts. It checks that both collection tabs end their
 * loading. It also checks that going back removes the cached public profile and finishes the
 * activity.
 */
package com.briverix.theglorioussons.ui.publicprofile

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.TestBackend
import com.briverix.theglorioussons.data.local.model.ProfileRealm
import com.briverix.theglorioussons.ui.main.collection.CollectionViewPagerAdapter
import com.briverix.theglorioussons.ui.main.collection.CollectionViewPagerFragment
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import io.realm.Realm
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PublicUserTest {

    @After
    fun tearDown() = stopKoin()

    /**
     * Only rows with isPublicProfile true are read, so the signed-in user's own cached profile is
     * never returned.
     */
    private fun publicProfile(): ProfileRealm? =
        Realm.getDefaultInstance().where(ProfileRealm::class.java).equalTo("isPublicProfile", true).findFirst()

    @Test
    fun publicProfileShowsTheFanAndTheirCountsThenBackForgetsIt() {
        TestBackend.signUp("me@fans.test", "me")
        FirebaseFirestore.getInstance().collection("profiles").document("bea-1").set(mapOf(
            "id" to "bea-1", "name" to "Bea", "username" to "bea", "email" to "bea@fans.test", "qrCode" to "bea-1",
            "city" to "Lund", "country" to "Sweden",
            "noOfAlbums" to 3L, "noOfConcerts" to 0L, "noOfStamps" to 2L, "noOfMerch" to 1L), SetOptions.merge())

        val intent = Intent().setClassName("com.briverix.theglorioussons", PublicUserActivity::class.java.name)
            .putExtra(PublicUserActivity.PUBLIC_USER_ID_EXTRA, "bea-1")
        val activity = Robolectric.buildActivity(PublicUserActivity::class.java, intent).setup().get()
        // A filled toolbar title is the sign that the public profile has loaded.
        TestBackend.awaitIdle { activity.findViewById<TextView>(R.id.toolbarTitle).text.isNotEmpty() }

        assertEquals("Bea", activity.findViewById<TextView>(R.id.toolbarTitle).text.toString())
        assertEquals("bea-1", publicProfile()!!.id)
        val collection = activity.supportFragmentManager.findFragmentById(R.id.contentsLayout) as CollectionViewPagerFragment
        val args = collection.requireArguments()
        assertTrue(args.getBoolean("IS_VIEWING_PUBLIC_PROFILE"))
        assertEquals("bea-1", args.getString(CollectionViewPagerFragment.USER_ID))
        // Counts arrive as strings in the order albums, concerts, stamps, merch, so the seeded 3,
        // 0, 2 and 1 become "3", "0", "2", "1".
        assertEquals(listOf("3", "0", "2", "1"), args.getStringArray("ITEMS_COUNT_ARRAY")!!.toList())

        // No albums or concerts are stored yet: both tabs end their loading.
        val pager = collection.requireView().findViewById<ViewPager>(R.id.badgeViewPager)
        fun page(index: Int) = (pager.adapter as CollectionViewPagerAdapter).getItem(index).requireView()
        TestBackend.idle()
        assertEquals(View.GONE, page(0).findViewById<View>(R.id.loadingLayout).visibility)
        // Switching to the second tab is what makes its page load.
        pager.currentItem = 1
        TestBackend.idle()
        assertEquals(View.GONE, page(1).findViewById<View>(R.id.loadingLayout).visibility)

        activity.onBackPressed()
        // Going back deletes the cached public profile before the activity finishes.
        assertNull(publicProfile())
        assertTrue(activity.isFinishing)
    }
}
