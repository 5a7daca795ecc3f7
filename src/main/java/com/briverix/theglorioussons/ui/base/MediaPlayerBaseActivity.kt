package com.briverix.theglorioussons.ui.base

import org.koin.androidx.viewmodel.ext.android.viewModel
import kotlin.reflect.KClass

/**
 * @param mainVmClazz is the main view model class that will be injected inside the activity
 * @param mediaPlayerVmClazz is the media player view model class that will be injected inside the activity
 */
abstract class MediaPlayerBaseActivity<MAIN_VM : BaseViewModel, MEDIA_PLAYER_VM : BaseViewModel>(
    mainVmClazz: KClass<MAIN_VM>, mediaPlayerVmClazz: KClass<MEDIA_PLAYER_VM>) : BaseActivity() {

    /**
     * Both view models are resolved independently and lazily. Each lives in this activity's
     * ViewModelStore, so the two never share an instance.
     */
    val mainViewModel: MAIN_VM by viewModel(clazz = mainVmClazz)
    val mediaPlayerViewModel: MEDIA_PLAYER_VM by viewModel(clazz = mediaPlayerVmClazz)

}
