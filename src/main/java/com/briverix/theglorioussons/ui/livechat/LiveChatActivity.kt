/*
 * Hosts a live chat screen. The chat name from the intent becomes the toolbar title, and the beta
 * flag is handed to a new LiveEventChatFragment. Opening and leaving both use a fade animation,
 * and the back icon goes through the same onBackPressed path as the system back key.
 */
package com.briverix.theglorioussons.ui.livechat

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.ui.main.live.LiveEventChatFragment

class LiveChatActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_LIVE_CHAT_NAME = "EXTRA_LIVE_CHAT_NAME"
        const val EXTRA_IS_BETA_USER = "EXTRA_IS_BETA_USER"
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Setting the fade pair here makes it replace the default window animation when the
        // activity opens.
        overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out)
        setContentView(R.layout.activity_chat)

        val chatName = intent.getStringExtra(EXTRA_LIVE_CHAT_NAME)
        if (chatName != null) {
            setToolbarTitle(chatName)
        }

        // A missing extra counts as not a beta user.
        val isBetaUser = intent.getBooleanExtra(EXTRA_IS_BETA_USER, false)



        setClickListeners()
        // A recreated activity gets its chat fragment back from the saved state.
        if (savedInstanceState == null) {
            supportFragmentManager
                .beginTransaction()
                .add(R.id.chatFragmentContainer, LiveEventChatFragment.newInstance(isBetaUser))
                .commit()
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Comes after super.onBackPressed, which finishes the activity, so the fade replaces the
        // default exit animation.
        overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out)
    }

    private fun setToolbarTitle(title: String) {
        findViewById<TextView>(R.id.chatToolbarTitle).text = title
    }

    private fun setClickListeners() {
        findViewById<ImageView>(R.id.chatBackIcon)
            .setOnClickListener { onBackPressed() }

        // Swallow clicks so they don't reach the views behind the loading layout
        findViewById<View>(R.id.chatLoadingLayout)
            .setOnClickListener {  }
    }
}
