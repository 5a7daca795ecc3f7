/*
 * Robolectric tests that drive the profile screen in edit and passport modes and then check what
 * reaches Firestore, Realm, Firebase Storage, the chat channel attributes, toasts and started
 * intents. Each test signs a user up through TestBackend and opens the screen with open(). It then
 * types into fields and calls save(), which clicks the confirm icon and idles the backend so the
 * saved state can be read back. profileDoc and realmProfile read back the stored profile, scan
 * drives the QR scanner round trip, and qrText decodes the rendered passbook code.
 */
package com.briverix.theglorioussons.ui.profile

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.view.View
import android.widget.DatePicker
import android.widget.TextView
import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.TestBackend
import com.briverix.theglorioussons.chat.BlackBoxChatClient
import com.briverix.theglorioussons.data.local.model.BadgeRealm
import com.briverix.theglorioussons.data.local.model.MediaRealm
import com.briverix.theglorioussons.data.local.model.ProfileRealm
import com.briverix.theglorioussons.ui.login.LoginActivity
import com.briverix.theglorioussons.ui.main.scanner.QRScannerActivity
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.google.firebase.storage.FirebaseStorage
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.Result
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.BarcodeView
import com.twilio.chat.CallbackListener
import com.twilio.chat.Channel
import com.twilio.chat.StatusListener
import io.realm.Realm
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.KoinContextHandler
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class ProfileTest {

    /**
     * Koin is stopped after every test so no Koin context carries over into the next one.
     */
    @After
    fun tearDown() = stopKoin()

    /**
     * A getter, so each read returns the current test's application instead of one captured when
     * the class was built.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Set by open() to the controller of the last opened profile screen, so a test can step it
     * through pause, stop, restart and resume; it must not be read before open() runs.
     */
    private lateinit var screen: ActivityController<ProfileActivity>

    /** Opens the profile screen the way the main screen's toolbar does. */
    private fun open(info: ProfileActivity.ProfileInformation, cSid: String? = null): ProfileActivity {
        // The plain host Activity only serves as the caller of newInstance; the intent it would
        // have started is then taken from its shadow, so the test runs with exactly the extras
        // newInstance builds.
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        ProfileActivity.newInstance(host, info)
        // C_SID is added on top of newInstance's extras and is null unless the caller passes one.
        val intent = shadowOf(host).nextStartedActivity.putExtra("C_SID", cSid)
        // setup() runs create, start and resume, and the idle afterwards lets the profile load
        // finish before the caller reads any field.
        return Robolectric.buildActivity(ProfileActivity::class.java, intent).setup().also { screen = it }.get().also { TestBackend.idle() }
    }

    private fun Activity.field(id: Int) = findViewById<TextInputEditText>(id)
    /**
     * Returns the layout's error text, or null while no error is shown.
     */
    private fun Activity.error(id: Int) = findViewById<TextInputLayout>(id).error?.toString()
    private fun Activity.confirm() = findViewById<TextView>(R.id.profileToolbarConfirmIcon)
    /**
     * The idle after the click lets the save's backend work finish, so assertions that follow see
     * its outcome.
     */
    private fun Activity.save() {
        confirm().performClick()
        TestBackend.idle()
    }

    /**
     * Reads profiles/<uid> and takes the task's result without waiting on it.
     */
    private fun profileDoc(uid: String) =
        FirebaseFirestore.getInstance().collection("profiles").document(uid).get().result

    /**
     * Picks the cached profile whose isPublicProfile is false, so a viewed public profile is never
     * returned; null when no such row is stored.
     */
    private fun realmProfile(): ProfileRealm? =
        Realm.getDefaultInstance().where(ProfileRealm::class.java).equalTo("isPublicProfile", false).findFirst()

    @Test
    fun editProfileSavesToFirestoreRealmAndChatChannels() {
        TestBackend.start()
        val uid = TestBackend.signUp("ann@fans.test", "ann", "Ann", extra = mapOf("city" to "Oslo"))
        val chat = KoinContextHandler.get().get<BlackBoxChatClient>()
        chat.createDefaultChannel(uid, "Ann")
        // The chat client must exist before getChannels() below is called.
        TestBackend.awaitIdle { chat.chatClient != null }
        // Each member has "<id>-name" and "<id>-photo" keys; after the save only Ann's name entry
        // should change, while Bob's entries stay as written here.
        val attributes = JSONObject(mapOf("$uid-name" to "Ann", "$uid-photo" to "", "bob-name" to "Bob", "bob-photo" to ""))
        var channel: Channel? = null
        chat.getChannels()!!.channelBuilder().withUniqueName("$uid-bob").withAttributes(attributes)
            .build(object : CallbackListener<Channel>() {
                // channel is set only after the join succeeds, so the wait at 108 covers both the
                // build and the join.
                override fun onSuccess(result: Channel) = result.join(object : StatusListener() {
                    override fun onSuccess() { channel = result }
                })
            })
        TestBackend.awaitIdle { channel != null }

        val profile = open(ProfileActivity.ProfileInformation.PROFILE_EDIT)
        assertEquals("Ann", profile.field(R.id.nameEditText).text.toString())
        assertEquals("Oslo", profile.field(R.id.cityEditText).text.toString())
        // Right after loading, the form equals the stored profile, so the confirm icon is hidden.
        assertEquals(View.GONE, profile.confirm().visibility)
        profile.field(R.id.nameEditText).setText("Ann Lee")
        assertEquals(View.VISIBLE, profile.confirm().visibility)
        // Typing the original value back hides the icon again, so it tracks a difference from the
        // loaded values rather than whether any typing happened.
        profile.field(R.id.nameEditText).setText("Ann")
        assertEquals(View.GONE, profile.confirm().visibility)

        profile.field(R.id.nameEditText).setText("Ann Lee")
        profile.field(R.id.cityEditText).setText(" ")
        profile.field(R.id.countryEditText).setText("Norway")
        profile.save()
        // The channel attribute is written after the save, so the test waits on that attribute
        // itself.
        TestBackend.awaitIdle { channel!!.attributes.optString("$uid-name") == "Ann Lee" }

        assertEquals(app.getString(R.string.profile_updated), ShadowToast.getTextOfLatestToast())
        val doc = profileDoc(uid)
        assertEquals("Ann Lee", doc.get("name"))
        assertEquals("Norway", doc.get("country"))
        assertNull(doc.get("city"))
        // dob was never set, so the document has no dob field at all.
        assertNull(doc.get("dob"))
        assertEquals("Ann Lee", realmProfile()!!.name)
        assertEquals("Ann Lee", channel!!.attributes.getString("$uid-name"))
        // The update changes only Ann's own attribute and leaves the other member's entry
        // untouched.
        assertEquals("Bob", channel!!.attributes.getString("bob-name"))
    }

    @Test
    fun profileChecksKeepTheProfileUnsaved() {
        // This account exists only to own the username "bea" that is tried below.
        TestBackend.signUp("taken@fans.test", "bea")
        val uid = TestBackend.signUp("carl@fans.test", "carl", "Carl")
        val profile = open(ProfileActivity.ProfileInformation.PROFILE_EDIT)

        // A name of spaces counts as missing.
        profile.field(R.id.nameEditText).setText("  ")
        profile.save()
        assertEquals(app.getString(R.string.name_required), profile.error(R.id.nameTextInputLayout))

        profile.field(R.id.nameEditText).setText("Carl B")
        // An email that differs from the account's is rejected with the email_empty_error message,
        // and the save stops there.
        profile.field(R.id.emailEditText).setText("carl+1@fans.test")
        profile.save()
        assertEquals(app.getString(R.string.email_empty_error), profile.error(R.id.emailTextInputLayout))

        // Restoring the account's email lets the checks move on to the username.
        profile.field(R.id.emailEditText).setText("carl@fans.test")
        profile.field(R.id.usernameEditText).setText("")
        profile.save()
        assertEquals(app.getString(R.string.username_required), profile.error(R.id.usernameTextInputLayout))
        profile.field(R.id.usernameEditText).setText("bea")
        profile.save()
        // The username clash blocks the write too, so the stored name is still the signup value.
        assertEquals(app.getString(R.string.username_already_exits), profile.error(R.id.usernameTextInputLayout))
        assertEquals("Carl", profileDoc(uid).get("name"))

        // The user's own username is no clash.
        profile.field(R.id.usernameEditText).setText("carl")
        profile.save()
        // Once every check passes, the name typed earlier is finally stored.
        assertEquals("Carl B", profileDoc(uid).get("name"))
    }

    /** The device's gallery: one PNG picture. */
    class GalleryProvider : ContentProvider() {
        override fun onCreate() = true
        override fun getType(uri: Uri) = "image/png"
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(picture, ParcelFileDescriptor.MODE_READ_ONLY)
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0

        companion object {
            val picture: File by lazy {
                File.createTempFile("avatar", ".png").apply {
                    // An 8x8 solid red bitmap; PNG is lossless, so the quality value 100 has no
                    // effect.
                    val bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
                    outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                }
            }
        }
    }

    @Test
    fun pickedAvatarIsPreviewedAndUploadedOnConfirm() {
        Robolectric.setupContentProvider(GalleryProvider::class.java, "gallery.test")
        val uid = TestBackend.signUp("dan@fans.test", "dan")
        val profile = open(ProfileActivity.ProfileInformation.PROFILE_EDIT)
        profile.field(R.id.nameEditText).setText("Dan D")

        profile.findViewById<View>(R.id.profileImageView).performClick()
        val chooser = shadowOf(profile).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val pick = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_GET_CONTENT, pick.action)
        assertEquals("image/*", pick.type)

        // The gallery covers the screen until the picture comes back; the edit stays.
        screen.pause().stop().restart()
        // The picked picture's URI is delivered while the screen is still stopped, as it would be
        // when the gallery returns.
        shadowOf(profile).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(Uri.parse("content://gallery.test/1")))
        // The test waits until the preview is drawn from the picked file.
        TestBackend.awaitIdle { profile.findViewById<android.widget.ImageView>(R.id.profileImageView).drawable != null }
        screen.resume()
        TestBackend.idle()
        assertEquals("Dan D", profile.field(R.id.nameEditText).text.toString())
        // After the resume, the pending name edit still keeps the confirm icon shown.
        assertEquals(View.VISIBLE, profile.confirm().visibility)

        profile.save()
        TestBackend.idle()
        val path = profileDoc(uid).get("photo") as String
        // The photo path has the form profiles/<uid>_<digits>.png, for example
        // profiles/u1_123.png.
        assertTrue(path, Regex("profiles/${uid}_\\d+\\.png").matches(path))
        // The stored object equals the picked file byte for byte, so the upload sends the file
        // unchanged.
        assertArrayEquals(GalleryProvider.picture.readBytes(), FirebaseStorage.getInstance().reference.child(path).bytesNow)
        // The Realm profile keeps the same storage path that Firestore holds.
        assertEquals(path, realmProfile()!!.photoPath)
        assertEquals("Dan D", profileDoc(uid).get("name"))
        assertEquals(app.getString(R.string.profile_updated), ShadowToast.getTextOfLatestToast())

        // Saved again once the picture is gone from the device: the upload fails and the form
        // comes back.
        GalleryProvider.picture.delete()
        profile.save()
        assertEquals(View.GONE, profile.findViewById<View>(R.id.loadingLayout).visibility)
        assertEquals(View.VISIBLE, profile.findViewById<View>(R.id.scrollView).visibility)
    }

    @Test
    fun dateOfBirthPickerStopsAtTodayAndIsSaved() {
        val uid = TestBackend.signUp("eve@fans.test", "eve")
        val profile = open(ProfileActivity.ProfileInformation.PROFILE_EDIT)
        val dob = profile.field(R.id.dobEditText)
        val picker = profile.findViewById<DatePicker>(R.id.datePicker)

        // The first tap on the date field shows the picker.
        dob.performClick()
        assertEquals(View.VISIBLE, picker.visibility)
        val today = Calendar.getInstance()
        // Asks for 1 January of next year; the picker clamps it, so the checks below find the
        // current year with a month and day no later than today.
        picker.updateDate(today.get(Calendar.YEAR) + 1, 0, 1)
        assertEquals(today.get(Calendar.YEAR), picker.year)
        assertTrue(picker.month < today.get(Calendar.MONTH) || (picker.month == today.get(Calendar.MONTH) &&
            picker.dayOfMonth <= today.get(Calendar.DAY_OF_MONTH)))
        // Month is zero-based, so (1990, 4, 17) is 17 May 1990, shown as month/day/year with no
        // zero padding: "5/17/1990".
        picker.updateDate(1990, 4, 17)
        assertEquals("5/17/1990", dob.text.toString())
        assertEquals(View.VISIBLE, profile.confirm().visibility)
        // A second tap on the date field hides the picker again.
        dob.performClick()
        assertEquals(View.GONE, picker.visibility)

        profile.save()
        // The date is stored in Firestore in the same text form as shown.
        assertEquals("5/17/1990", profileDoc(uid).get("dob"))
    }

    /** Runs the scanner that the profile started and hands back what it decoded. */
    private fun scan(profile: ProfileActivity, code: String) {
        // The sync passport button starts QRScannerActivity for a result.
        profile.findViewById<View>(R.id.syncPassportButton).performClick()
        val request = shadowOf(profile).nextStartedActivityForResult
        assertEquals(QRScannerActivity::class.java.name, request.intent.component!!.className)
        val scanner = Robolectric.buildActivity(QRScannerActivity::class.java, request.intent).setup().get()
        val barcodeView = scanner.findViewById<BarcodeView>(R.id.zxing_barcode_surface)
        // BarcodeView's private resultHandler is fetched by reflection, and a
        // zxing_decode_succeeded message carrying a QR Result with the given text is posted to it,
        // so the scanner finishes without a camera.
        val handler = BarcodeView::class.java.getDeclaredField("resultHandler").apply { isAccessible = true }
            .get(barcodeView) as android.os.Handler
        handler.obtainMessage(com.google.zxing.client.android.R.id.zxing_decode_succeeded,
            BarcodeResult(Result(code, null, null, BarcodeFormat.QR_CODE), null)).sendToTarget()
        TestBackend.idle()
        // The scanner's result code and data are handed back to the profile by hand, because the
        // two separately built activities are not linked.
        shadowOf(profile).receiveResult(request.intent, shadowOf(scanner).resultCode, shadowOf(scanner).resultIntent)
        TestBackend.idle()
    }

    @Test
    fun scannedPassportCodeIsLinkedOnlyWhenFree() {
        val codes = FirebaseFirestore.getInstance().collection("qrCodes")
        // Seed data: OLD-1 is used and held by fay, NEW-2 is free, USED-3 is taken, and NOPE-4 has
        // no document at all.
        codes.document("OLD-1").set(mapOf("used" to true), SetOptions.merge())
        codes.document("NEW-2").set(mapOf("used" to false), SetOptions.merge())
        codes.document("USED-3").set(mapOf("used" to true), SetOptions.merge())
        val uid = TestBackend.signUp("fay@fans.test", "fay", extra = mapOf("qrCode" to "OLD-1"))
        val profile = open(ProfileActivity.ProfileInformation.PROFILE_EDIT)

        scan(profile, "NEW-2")
        assertEquals(app.getString(R.string.qr_updated), ShadowToast.getTextOfLatestToast())
        // Linking NEW-2 frees the old code and marks the new one as used.
        assertEquals(false, codes.document("OLD-1").get().result.get("used"))
        assertEquals(true, codes.document("NEW-2").get().result.get("used"))
        assertEquals("NEW-2", profileDoc(uid).get("qrCode"))

        scan(profile, "USED-3")
        assertEquals(app.getString(R.string.qr_already_used), ShadowToast.getTextOfLatestToast())
        scan(profile, "NOPE-4")
        assertEquals(app.getString(R.string.api_signup_invalid_qr), ShadowToast.getTextOfLatestToast())
        // Neither rejected scan changes the profile's code or the state of NEW-2.
        assertEquals("NEW-2", profileDoc(uid).get("qrCode"))
        assertEquals(true, codes.document("NEW-2").get().result.get("used"))
    }

    @Test
    fun logoutSignsOutClearsAndOpensLogin() {
        val uid = TestBackend.signUp("gus@fans.test", "gus")
        val profile = open(ProfileActivity.ProfileInformation.PROFILE_EDIT, cSid = "CH-7")
        profile.field(R.id.nameEditText).setText("Gus G")
        // Saving first puts the user's own profile row in Realm, so the test can check that logout
        // removes it.
        profile.save()
        assertEquals(uid, realmProfile()!!.id)
        val realm = Realm.getDefaultInstance()
        realm.executeTransaction { r ->
            listOf("b1", "b2").forEach { r.copyToRealmOrUpdate(BadgeRealm().apply { id = it }) }
            listOf("m1", "m2").forEach { r.copyToRealmOrUpdate(MediaRealm().apply { id = it }) }
        }

        profile.findViewById<View>(R.id.logoutButton).performClick()
        TestBackend.idle()
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertNull(realmProfile())
        // A sum of zero means both the badge and the media tables were emptied.
        assertEquals(0, realm.where(BadgeRealm::class.java).findAll().size + realm.where(MediaRealm::class.java).findAll().size)
        val login = shadowOf(profile).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        // The flags are compared for equality, so no flag beyond these two may be set.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK, login.flags)
        assertEquals("CH-7", login.getStringExtra("C_SID"))
    }

    private fun qrText(profile: ProfileActivity): String? {
        val image = profile.findViewById<android.widget.ImageView>(R.id.qrImageView)
        // Waits until the QR image has been drawn.
        TestBackend.awaitIdle { image.drawable != null }
        val bitmap = (image.drawable as android.graphics.drawable.BitmapDrawable).bitmap
        // The code's side is the screen width divided by 1.5 and truncated, e.g. 480 px gives 320;
        // the ImageView height is set to the same value.
        assertEquals((profile.resources.displayMetrics.widthPixels / 1.5).toInt(), bitmap.width)
        assertEquals(bitmap.width, image.layoutParams.height)
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        // ZXing's QRCodeReader throws when it finds no code, which fails the test.
        return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))).text
    }

    @Test
    fun passbookShowsTheProfileCodeOrTheUid() {
        TestBackend.signUp("hal@fans.test", "hal", extra = mapOf("qrCode" to "PASS-42"))
        assertEquals("PASS-42", qrText(open(ProfileActivity.ProfileInformation.PROFILE_PASSPORT)))
        // A second screen is opened only to read its toolbar title.
        assertEquals(app.getString(R.string.navigation_title_passbook),
            open(ProfileActivity.ProfileInformation.PROFILE_PASSPORT).findViewById<TextView>(R.id.profileToolbarTitle).text)

        val uid = TestBackend.signUp("ida@fans.test", "ida", extra = mapOf("qrCode" to ""))
        // With a blank code stored, the passbook encodes the uid instead.
        assertEquals(uid, qrText(open(ProfileActivity.ProfileInformation.PROFILE_PASSPORT)))

        FirebaseAuth.getInstance().signOut()
        val signedOut = open(ProfileActivity.ProfileInformation.PROFILE_PASSPORT)
        assertEquals(LoginActivity::class.java.name, shadowOf(signedOut).nextStartedActivity.component!!.className)
        // With no signed-in user, the screen starts login and finishes itself.
        assertTrue(signedOut.isFinishing)
    }
}
