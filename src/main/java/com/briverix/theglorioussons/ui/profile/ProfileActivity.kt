/*
 * Hosts either the passbook or the profile editing screen, chosen by an enum extra that the
 * companion's newInstance puts in the launching intent. On creation it reads that extra, puts the
 * matching fragment into the container and sets the toolbar title for it. The back icon in the
 * toolbar acts like the system back action.
 */
package com.briverix.theglorioussons.ui.profile

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView

import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.ui.base.BaseActivity
import com.briverix.theglorioussons.ui.profile.edit.ProfileFragment
import com.briverix.theglorioussons.ui.profile.passbook.PassbookFragment

class ProfileActivity : BaseActivity() {

    enum class ProfileInformation {
        PROFILE_PASSPORT,
        PROFILE_EDIT
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_profile)
        handleIncomingIntent()
        setOnToolbarBackIconClickListener()
    }

    private fun handleIncomingIntent() {
        val extras = intent?.extras
        // Without the extra there is nothing to show, so the activity closes itself right away.
        if (extras?.containsKey(PROFILE_INFORMATION_EXTRA) == true) {
            // The enum arrives as a Serializable extra; a value that is null or of another type
            // fails the safe cast and falls to the else branch, which opens ProfileFragment.
            val profileInformation = extras.get(PROFILE_INFORMATION_EXTRA) as? ProfileInformation
            when (profileInformation) {
                ProfileInformation.PROFILE_PASSPORT -> switchFragment(PassbookFragment::class.java.name, PassbookFragment::class.java)
                else -> switchFragment(ProfileFragment::class.java.name, ProfileFragment::class.java)
            }
        } else {
            finish()
        }
    }

    private fun setOnToolbarBackIconClickListener() {
        findViewById<ImageView>(R.id.profileToolbarBackIcon).setOnClickListener {
            onBackPressed()
        }
    }

    private fun <T> switchFragment(fragmentId: String, clazz: Class<T>) {
        // The class picks the instance: ProfileFragment gets a ProfileFragment, and any other
        // class gets a PassbookFragment. The class name is passed on as the fragment id.
        switchFragment(if (clazz == ProfileFragment::class.java) ProfileFragment() else PassbookFragment(), R.id.profileFragmentContainer, false, fragmentId)
        setToolbarTitle(clazz)
    }

    private fun <T> setToolbarTitle(clazz: Class<T>) {
        // Only the two known fragment classes set a title; any other class leaves the toolbar
        // title as it is.
        when (clazz) {
            PassbookFragment::class.java -> findViewById<TextView>(R.id.profileToolbarTitle).text = getString(R.string.navigation_title_passbook)
            ProfileFragment::class.java -> findViewById<TextView>(R.id.profileToolbarTitle).text = getString(R.string.profile)
        }
    }

    companion object {

        private const val PROFILE_INFORMATION_EXTRA = "PROFILE_INFORMATION_EXTRA"

        /**
         * Starts the activity instead of returning it, and always sets the extra, so
         * handleIncomingIntent finds the key.
         */
        fun newInstance(context: Context, profileInformation: ProfileInformation) {
            val intent = Intent(context, ProfileActivity::class.java)
            intent.putExtra(PROFILE_INFORMATION_EXTRA, profileInformation)
            context.startActivity(intent)
        }
    }
}
