/*
 * Lets the user ask for a password reset by entering an email. newInstance stores the navigation
 * and view controllers as Serializable arguments, and onViewCreated reads them back before wiring
 * the views, so the listeners use the restored controllers. The back icon goes to the navigation
 * controller. The reset button checks the email and passes it to the view controller, and any
 * error shown under the field is cleared as soon as the user types again.
 */
package com.briverix.theglorioussons.ui.login

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.util.addOnBeforeTextChange
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

class ForgotPasswordFragment : Fragment() {

    companion object {
        private const val EXTRA_NAVIGATION_CONTROLLER = "EXTRA_NAVIGATION_CONTROLLER"
        private const val EXTRA_VIEW_CONTROLLER = "EXTRA_VIEW_CONTROLLER"

        fun newInstance(
            navigationController: LoginController.Navigation,
            parentViewController: LoginController.View
        ) = ForgotPasswordFragment().apply {
            val bundle = Bundle()
            bundle.putSerializable(EXTRA_NAVIGATION_CONTROLLER, navigationController)
            bundle.putSerializable(EXTRA_VIEW_CONTROLLER, parentViewController)
            arguments = bundle
        }
    }

    /**
     * Null when the arguments are missing or hold another type, because of the as? casts; the
     * listeners then do nothing.
     */
    private var navigationController: LoginController.Navigation? = null
    private var parentViewController: LoginController.View? = null


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_forgot_password, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        arguments?.let {
            navigationController = it.getSerializable(EXTRA_NAVIGATION_CONTROLLER) as? LoginController.Navigation
            parentViewController = it.getSerializable(EXTRA_VIEW_CONTROLLER) as? LoginController.View
        }
        setupClickListener()
        setupEditText()
    }

    override fun onResume() {
        super.onResume()
    }

    private fun setupClickListener() {
        requireView().findViewById<ImageView>(R.id.backIcon).setOnClickListener {
            navigationController?.onAuthenticationBackPressed()
        }
        requireView().findViewById<TextView>(R.id.resetButton).setOnClickListener {
            val email = requireView().findViewById<TextInputEditText>(R.id.emailEditText).text.toString()
            // isBlank also catches input made only of spaces, such as "   ", which is not empty.
            if (email.isEmpty() || email.isBlank()) {
                requireView().findViewById<TextInputLayout>(R.id.emailTextInputLayout).error = getString(R.string.email_empty_error)
                // The controller is not called while the field shows the error.
                return@setOnClickListener
            }
            parentViewController?.onForgotPassword(email)
        }
    }

    private fun setupEditText() {
        // Runs before each edit, so the error disappears with the first keystroke after it was
        // shown.
        requireView().findViewById<TextInputEditText>(R.id.emailEditText).addOnBeforeTextChange { _, _, _, _ ->
            requireView().findViewById<TextInputLayout>(R.id.emailTextInputLayout).error = null
        }
    }
}
