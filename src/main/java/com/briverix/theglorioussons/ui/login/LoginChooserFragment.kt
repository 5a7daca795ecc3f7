/*
 * Offers the starting choices for authentication: manual login, Facebook login and account
 * creation, each handed to the navigation controller. It also turns the privacy and terms sentence
 * into text whose two phrases are underlined, white and tappable, each opening its web link with
 * an ACTION_VIEW intent. navigationController must be set before any button is tapped. onAttach
 * fills it from the host activity when no constructor argument was given.
 */
package com.briverix.theglorioussons.ui.login

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.util.isNotNullNorEmpty

/**
 * The empty primary constructor lets the fragment be created without arguments.
 * navigationController is assigned by the secondary constructor, or, when the system rebuilds the
 * fragment with the empty one, taken from the host activity in onAttach.
 */
class LoginChooserFragment() : Fragment() {

    private lateinit var navigationController: LoginController.Navigation

    constructor(navigationController: LoginController.Navigation): this() {
        this.navigationController = navigationController
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cast throws ClassCastException if the host activity does not implement
        // LoginController.Navigation.
        if (!::navigationController.isInitialized) navigationController = context as LoginController.Navigation
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_login_chooser, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupClickListeners()
        initPrivacyAndTermsTextView()
    }

    private fun setupClickListeners() {
        requireView().findViewById<TextView>(R.id.loginButton).setOnClickListener {
            navigationController.goToManualLogin()
        }
        requireView().findViewById<FrameLayout>(R.id.facebookLoginButton).setOnClickListener {
            navigationController.goToFacebookLogin()
        }
        requireView().findViewById<FrameLayout>(R.id.createAccountButton).setOnClickListener {
            navigationController.goToManualSignUp()
        }
    }

    private fun initPrivacyAndTermsTextView() {
        // Both phrase strings must occur inside this text: otherwise indexOf returns -1, and
        // setSpan throws for a negative start.
        val privacyAndTermsText = getString(R.string.privacy_and_terms_text)
        val privacyPolicy = getString(R.string.privacy_policy)
        val termsOfUse = getString(R.string.terms_of_use)

        val spannablePrivacyAndTermsText = SpannableString(privacyAndTermsText)

        // Only the first occurrence is styled. For the text "Read our Privacy Policy" and the
        // phrase "Privacy Policy", start is 9 and end is 23, an exclusive end that covers exactly
        // the phrase.
        val privacyPolicyStartIndex = privacyAndTermsText.indexOf(privacyPolicy)
        val privacyPolicyEndIndex = privacyPolicyStartIndex + privacyPolicy.length

        val termsOfUseStartIndex = privacyAndTermsText.indexOf(termsOfUse)
        val termsOfUseEndIndex = termsOfUseStartIndex + termsOfUse.length

        // Both spans share one Intent. Each click sets its data just before starting the activity,
        // so the tapped link is the one opened.
        val intent = Intent(Intent.ACTION_VIEW)

        val privacyPolicyClickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                // The link is read at tap time, and the activity is started only when
                // isNotNullNorEmpty accepts it.
                val privacyPolicyLink = getString(R.string.privacy_policy_link)

                if (privacyPolicyLink.isNotNullNorEmpty()) {
                    intent.data = Uri.parse(privacyPolicyLink)
                    startActivity(intent)
                }
            }
        }

        val termsOfUseClickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                val termsOfUseLink = getString(R.string.terms_of_use_link)

                if (termsOfUseLink.isNotNullNorEmpty()) {
                    intent.data = Uri.parse(termsOfUseLink)
                    startActivity(intent)
                }
            }
        }

        spannablePrivacyAndTermsText.setSpan(
            privacyPolicyClickableSpan,
            privacyPolicyStartIndex,
            privacyPolicyEndIndex,
            Spanned.SPAN_INCLUSIVE_INCLUSIVE
        )
        spannablePrivacyAndTermsText.setSpan(
            UnderlineSpan(),
            privacyPolicyStartIndex,
            privacyPolicyEndIndex,
            Spanned.SPAN_INCLUSIVE_INCLUSIVE
        )
        spannablePrivacyAndTermsText.setSpan(
            ForegroundColorSpan(Color.WHITE),
            privacyPolicyStartIndex,
            privacyPolicyEndIndex,
            Spanned.SPAN_INCLUSIVE_INCLUSIVE
        )

        spannablePrivacyAndTermsText.setSpan(
            termsOfUseClickableSpan,
            termsOfUseStartIndex,
            termsOfUseEndIndex,
            Spanned.SPAN_INCLUSIVE_INCLUSIVE
        )
        spannablePrivacyAndTermsText.setSpan(
            UnderlineSpan(),
            termsOfUseStartIndex,
            termsOfUseEndIndex,
            Spanned.SPAN_INCLUSIVE_INCLUSIVE
        )
        spannablePrivacyAndTermsText.setSpan(
            ForegroundColorSpan(Color.WHITE),
            termsOfUseStartIndex,
            termsOfUseEndIndex,
            Spanned.SPAN_INCLUSIVE_INCLUSIVE
        )

        requireView().findViewById<TextView>(R.id.termsAndConditionsTextView).text =
            spannablePrivacyAndTermsText
        // Without LinkMovementMethod the TextView would not pass taps to the ClickableSpans.
        requireView().findViewById<TextView>(R.id.termsAndConditionsTextView).movementMethod =
            LinkMovementMethod.getInstance()
        // A transparent highlight keeps the tapped phrase from being tinted by the selection
        // color.
        requireView().findViewById<TextView>(R.id.termsAndConditionsTextView).highlightColor =
            Color.TRANSPARENT
    }
}
