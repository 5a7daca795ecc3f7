/*
 * Declares the callbacks the login fragments use: Navigation moves between authentication screens,
 * and View carries user actions and loading state. Both are Serializable so they can be put into
 * fragment arguments.
 */
package com.briverix.theglorioussons.ui.login

import com.briverix.theglorioussons.data.model.ProfileModel
import java.io.Serializable

interface LoginController {

    interface Navigation: Serializable {
        fun onAuthenticationBackPressed()

        fun goToManualLogin()
        fun goToForgotPassword()
        fun goToManualSignUp()
        fun goToFacebookLogin()
    }

    interface View: Serializable {
        fun onForgotPassword(email: String)
        fun onLogin(email: String, password: String)
        fun onCreateAccount(profileModel: ProfileModel, password: String)

        fun showLoading(value: Boolean)
    }

}
