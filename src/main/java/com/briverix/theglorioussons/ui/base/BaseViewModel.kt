/*
 * Gives every view model a default Realm instance, opened when it is constructed.
 */
package com.briverix.theglorioussons.ui.base

import androidx.lifecycle.ViewModel
import io.realm.Realm
import org.koin.core.KoinComponent

open class BaseViewModel : ViewModel(), KoinComponent {

    val realm: Realm = Realm.getDefaultInstance()

}
