/*
 * Checks the repositories, view model and Realm setup as the running app wires them, against the
 * local test server under Robolectric. Each test takes its objects from the Koin graph that the
 * application starts, writes its fixtures into Firestore, and calls idle() after every
 * asynchronous call so that callbacks and snapshot listeners run on the main looper before
 * anything is asserted. The Realm used is the default instance the app configured, so data written
 * by repositories can be read back directly. tearDown stops Koin so the next test's application
 * can start it afresh.
 */
package com.briverix.theglorioussons.data

import com.briverix.theglorioussons.TestBackend
import com.briverix.theglorioussons.TestBackend.idle
import com.briverix.theglorioussons.analytics.Analytics
import com.briverix.theglorioussons.chat.BlackBoxChatClient
import com.briverix.theglorioussons.data.local.BBRealmConfiguration
import com.briverix.theglorioussons.data.local.model.BadgeRealm
import com.briverix.theglorioussons.data.local.model.ProfileRealm
import com.briverix.theglorioussons.data.model.FirebaseMessageModel
import com.briverix.theglorioussons.data.model.ProfileModel
import com.briverix.theglorioussons.data.remote.FirebaseBadgesManager
import com.briverix.theglorioussons.data.remote.response.CreateAccountState
import com.briverix.theglorioussons.ui.main.MainViewModel
import com.briverix.theglorioussons.util.LogoutUtils
import com.briverix.theglorioussons.util.chat.search.ChatSearchUtils
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.revenuecat.purchases.Purchases
import io.realm.DynamicRealm
import io.realm.Realm
import io.realm.RealmConfiguration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.KoinContextHandler
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataLayerTest {

    /**
     * A getter rather than a stored value, so each access reads the Koin context of the current
     * test's application.
     */
    private val koin get() = KoinContextHandler.get()
    private val firestore get() = FirebaseFirestore.getInstance()

    @After
    fun tearDown() = stopKoin()

    @Test
    fun processStartConfiguresRealmKoinAndPurchases() {
        // A Realm reports its schema version, so 8 shows the app set up its Realm configuration at
        // startup.
        assertEquals(8L, Realm.getDefaultInstance().version)
        listOf(ProfileRepository::class, BadgesRepository::class, ConcertsRepository::class, AlbumsRepository::class,
            MerchandiseRepository::class, MediaRepository::class, RewardsRepository::class, LiveEventRepository::class,
            PremiumRepository::class, LiveChatMessagesRepository::class, VideoStreamingRepository::class,
            ChatRepository::class, BlackBoxChatClient::class, ChatSearchUtils::class, LogoutUtils::class,
            Analytics::class, MainViewModel::class
        ).forEach { assertNotNull(it.simpleName, koin.get<Any>(it, null, null)) }
        assertNotNull(Purchases.sharedInstance)
    }

    @Test
    fun signUpCodesAreCheckedAndMarkedUsed() {
        firestore.collection("qrCodes").document("FREE-1").set(mapOf("used" to false), SetOptions.merge())
        firestore.collection("qrCodes").document("USED-1").set(mapOf("used" to true), SetOptions.merge())
        // The code documents have to exist before sign-up looks them up.
        idle()
        val repository: ProfileRepository = koin.get()
        val realm = Realm.getDefaultInstance()
        fun signUp(email: String, code: String): CreateAccountState? {
            var state: CreateAccountState? = null
            val profile = ProfileModel(name = "Ann", username = email.substringBefore('@'), email = email,
                qrCode = code, isNewsChecked = true, postalCode = null)
            // idle() lets the asynchronous code check and account creation finish, so state is set
            // before it is returned.
            repository.saveUserAccount(realm, profile, "secret1") { state = it.createAccountState }
            idle()
            return state
        }

        // A code already marked used is refused, and one with no document is reported as not
        // found.
        assertEquals(CreateAccountState.QR_USED, signUp("a@fans.test", "USED-1"))
        assertEquals(CreateAccountState.QR_NOT_FOUND, signUp("b@fans.test", "NOPE"))
        // An empty code skips the check and the account is created.
        assertEquals(CreateAccountState.OK, signUp("c@fans.test", ""))
        // A code with slashes is reported as not found rather than being read as a nested document
        // path.
        assertEquals(CreateAccountState.QR_NOT_FOUND, signUp("e@fans.test", "FREE//1"))
        // FREE-1 is unused until here, so this sign-up succeeds and should flip its used flag,
        // which the read below confirms.
        assertEquals(CreateAccountState.OK, signUp("d@fans.test", "FREE-1"))

        var used: Any? = null
        firestore.collection("qrCodes").document("FREE-1").get().addOnSuccessListener { used = it["used"] }
        idle()
        assertEquals(true, used)
        // The username is the part of the email before @, so this account is cached in Realm as d.
        val stored = realm.where(ProfileRealm::class.java).equalTo("username", "d").findFirst()
        assertEquals("d@fans.test", stored?.email)
    }

    @Test
    fun stampsSyncIntoRealmAndTheListenerKeepsThemCurrent() {
        fun stamp(id: String) = firestore.collection("stamps").document(id)
            .set(mapOf("name" to "Stamp $id", "date" to "2021-05-01T20:00:00.000Z", "photo" to "stamps/$id.png", "stamp" to "stamps/$id-s.png"), SetOptions.merge())
        stamp("s1")
        idle()
        val viewModel: MainViewModel = koin.get()
        // syncData copies stamps from Firestore into Realm; at this point only s1 exists.
        viewModel.syncData()
        idle()
        val realm = Realm.getDefaultInstance()
        assertEquals(listOf("s1"), realm.where(BadgeRealm::class.java).findAll().map { it.id })

        // A stamp missing fields is left out; the fetch answers once.
        firestore.collection("stamps").document("s0").set(mapOf("name" to "No picture"), SetOptions.merge())
        // Results are collected in a list, so a second answer from fetchBadges would show up as a
        // second entry; s0 lacks date and pictures and must not appear in any entry.
        val fetched = mutableListOf<List<String?>?>()
        koin.get<FirebaseBadgesManager>().fetchBadges { badges -> fetched.add(badges?.map { it.id }) }
        idle()
        assertEquals(listOf(listOf("s1")), fetched)

        // Once set, the listener writes later stamp changes into Realm, so s2 arrives without
        // another syncData call.
        viewModel.setBadgesListener {}
        stamp("s2")
        idle()
        assertEquals(setOf("s1", "s2"), realm.where(BadgeRealm::class.java).findAll().map { it.id }.toSet())
    }

    @Test
    fun scanningMerchAddsOneToItsCountAndToTheTotal() {
        // The profile starts with one hoodie and a total of one.
        val uid = TestBackend.signUp("m@fans.test", "merchfan",
            extra = mapOf("noOfMerch" to 1L, "merch" to listOf(mapOf("id" to "hoodie", "count" to 1L))))
        val repository: ProfileRepository = koin.get()
        // A known id's count goes from 1 to 2; an unknown id is added with count 1; the total
        // rises by one per call, from 1 to 3.
        repository.updateMerchCount("hoodie")
        idle()
        repository.updateMerchCount("cap")
        idle()
        var profile: Map<String, Any?>? = null
        firestore.collection("profiles").document(uid).get().addOnSuccessListener { profile = it.data }
        idle()
        assertEquals(3L, profile!!["noOfMerch"])
        assertEquals(mapOf("hoodie" to 2L, "cap" to 1L),
            (profile!!["merch"] as List<*>).associate { (it as Map<*, *>)["id"] to it["count"] })
    }

    @Test
    fun liveChatPagesComeInTimestampOrderAndIncompleteMessagesAreDropped() {
        val chat = firestore.collection("live_chat")
        // Written out of timestamp order, so any ordering seen in the pages comes from the query.
        listOf(30L, 10L, 40L, 20L).forEach {
            chat.document("m$it").set(mapOf("author" to "u", "username" to "fan", "body" to "at $it", "timestamp" to it), SetOptions.merge())
        }
        // This message has no username; the listener result below must not contain its timestamp
        // 5.
        chat.document("broken").set(mapOf("author" to "u", "body" to "no username", "timestamp" to 5L), SetOptions.merge())
        idle()
        val repository: LiveChatMessagesRepository = koin.get()
        repository.setIsBetaUser(false)
        var page: List<FirebaseMessageModel> = emptyList()
        // Offset 0 with page size 2 returns the two newest messages, 30 and 40, oldest first.
        repository.fetchLiveChatMessages(0, 2, { page = it })
        idle()
        assertEquals(listOf(30L, 40L), page.map { it.timestamp })
        // With two messages loaded, the next page is the two before them.
        repository.fetchLiveChatMessages(2, 2, { page = it })
        idle()
        assertEquals(listOf(10L, 20L), page.map { it.timestamp })

        var added: List<FirebaseMessageModel> = emptyList()
        // The listener's first delivery carries every complete message already stored, so exactly
        // 10, 20, 30 and 40 arrive.
        repository.addSnapshotListener({ added = it })
        idle()
        assertEquals(setOf(10L, 20L, 30L, 40L), added.map { it.timestamp }.toSet())
        // Removed so the listener does not keep reacting to writes after this test.
        repository.removeSnapshotListener()
    }

    @Test
    fun memberLookupAnswersWhenNoProfileMatches() {
        TestBackend.signUp("n@fans.test", "named")
        var members: List<String>? = null
        // Neither id has a profile; the callback must still fire, with an empty list rather than
        // null.
        koin.get<ProfileRepository>().getUsernameAndProfilePicture(listOf("gone-1", "gone-2")) { list ->
            members = list?.map { it.id }
        }
        idle()
        assertEquals(emptyList<String>(), members)
    }

    @Test
    fun migrationTakesAVersionOneStoreToVersionEight() {
        // Opening this configuration migrates the old store only if it names the same file as the
        // plain Builder below.
        val configuration = BBRealmConfiguration.configuration
        val old = RealmConfiguration.Builder().schemaVersion(1).build()
        // A DynamicRealm needs no model classes, so the version 1 schema is built by hand with
        // only id fields.
        DynamicRealm.getInstance(old).apply {
            schema.create("ProfileRealm").addField("id", String::class.java)
            schema.create("RewardRealm").addField("id", String::class.java)
            schema.create("MediaRealm").addField("id", String::class.java)
            close()
        }
        // Opening a typed Realm with a higher schema version runs the configured migration, here
        // from 1 to 8.
        Realm.getInstance(configuration).close()

        // Reopened dynamically so the schema can be inspected by class name.
        val migrated = DynamicRealm.getInstance(configuration)
        assertEquals(8L, migrated.version)
        val profile = migrated.schema.get("ProfileRealm")!!
        listOf("city", "country", "merchIds", "nrOfAlbums", "isPublicProfile").forEach { assertTrue(it, profile.hasField(it)) }
        // Nullability is checked because a typed Realm fails to open when a field's nullability
        // differs from its model.
        assertTrue(profile.isNullable("isPublicProfile"))
        assertFalse(profile.isNullable("nrOfAlbums"))
        // None of these classes existed at version 1, so the migration must have created them.
        listOf("MerchRealm", "MerchMapRealm", "ConcertRealm", "AlbumRealm").forEach { assertNotNull(it, migrated.schema.get(it)) }
        assertTrue(migrated.schema.get("RewardRealm")!!.hasField("content"))
    }
}
