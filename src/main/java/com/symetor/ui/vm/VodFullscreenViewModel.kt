package com.symetor.ui.vm

import android.app.Activity
import androidx.lifecycle.ViewModel
import com.symetor.ui.pages.PlayerUiMode
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Fullscreen of the vod page. While [PlayerUiMode.autoFollow] the mode follows the device: landscape
 * is fullscreen. A manual change stops following until the device is turned to match it.
 */
@HiltViewModel
class VodFullscreenViewModel @Inject constructor() : ViewModel() {
    private val _uiMode = MutableStateFlow(PlayerUiMode())
    val uiMode: StateFlow<PlayerUiMode> = _uiMode.asStateFlow()

    /** [angle] in degrees as OrientationEventListener reports it; other values (flat, diagonal) are ignored. */
    fun onDeviceOrientation(angle: Int) {
        val landscape = when (angle) {
            in 60..120, in 240..300 -> true
            in 0..30, in 150..210, in 330..359 -> false
            else -> return
        }
        _uiMode.update {
            when {
                it.autoFollow -> it.copy(fullscreen = landscape)
                it.fullscreen == landscape -> it.copy(autoFollow = true)
                else -> it
            }
        }
    }

    fun enterFullscreen(activity: Activity?) = set(true)

    fun enterNormal(activity: Activity?) = set(false)

    fun toggleFullscreen() = set(!_uiMode.value.fullscreen)

    fun restoreAuto() = _uiMode.update { it.copy(autoFollow = true) }

    private fun set(fullscreen: Boolean) = _uiMode.update { PlayerUiMode(fullscreen = fullscreen, autoFollow = false) }
}
