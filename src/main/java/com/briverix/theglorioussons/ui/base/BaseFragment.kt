package com.briverix.theglorioussons.ui.base

import androidx.fragment.app.Fragment
import org.koin.androidx.viewmodel.ext.android.viewModel
import kotlin.reflect.KClass

/**
 * @param clazz the VM class that will be injected.
 */
abstract class BaseFragment<VM : BaseViewModel>(clazz: KClass<VM>) : Fragment() {

    /**
     * Koin resolves this lazily on first access and scopes it to this fragment.
     */
    val viewModel: VM by viewModel(clazz = clazz)
}
