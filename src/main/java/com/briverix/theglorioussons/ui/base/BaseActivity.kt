package com.briverix.theglorioussons.ui.base

import android.content.pm.ActivityInfo
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.util.hideKeyboard

abstract class BaseActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Portrait is forced unless the saved state carries EXTRA_ALLOW_ROTATE set to true. A
        // fresh start with a null bundle always falls through to the resource check.
        if (savedInstanceState == null || !savedInstanceState.getBoolean(EXTRA_ALLOW_ROTATE, false)) {
            if (!resources.getBoolean(R.bool.allow_rotate)) {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }
        }
    }

    /**
     * Switch fragment.
     */
    protected fun switchFragment(fragment: Fragment, container: Int, addToBackStack: Boolean, fragmentId: String = "", shouldSwitch: Boolean = true) {
        val fragmentManager = supportFragmentManager
        if (shouldSwitch) {
            hideKeyboard()
            // Nothing happens when the container already holds this very fragment. A new instance
            // of the same class, such as a ConversationFragment for another channel, is swapped in.
            if (fragment !== supportFragmentManager.findFragmentById(container)) {
                // The flag only decides whether fragmentId is used as the tag. Neither branch adds
                // the transaction to the back stack.
                val transaction: FragmentTransaction = if (addToBackStack) {
                    fragmentManager.beginTransaction().replace(container, fragment, fragmentId)
                } else {
                    fragmentManager.beginTransaction().replace(container, fragment)
                }
                transaction.commit()
            }
        }
    }

    companion object {
        // When set in the saved state, the activity is not locked to portrait mode
        const val EXTRA_ALLOW_ROTATE = "EXTRA_ALLOW_ROTATE"
    }

}
