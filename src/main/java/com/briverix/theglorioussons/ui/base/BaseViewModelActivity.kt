package com.briverix.theglorioussons.ui.base

import org.koin.androidx.viewmodel.ext.android.viewModel
import kotlin.reflect.KClass

/**
 * @param clazz the VM class that will be injected.
 */
abstract class BaseViewModelActivity<VM : BaseViewModel>(clazz: KClass<VM>) : BaseActivity() {

    /**
     * Koin resolves this lazily on first access and keeps it in this activity's ViewModelStore.
     */
    val viewModel: VM by viewModel(clazz = clazz)
}
