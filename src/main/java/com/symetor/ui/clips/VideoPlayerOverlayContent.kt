/*
 * Renders the full-screen controls overlay inside a Box, passing the current popup type and
 * playback speed to ControlledOverlay. Each of the three selection handlers runs its action first,
 * then sets the shared popup state to NONE, so the popup closes.
 */
package com.symetor.ui.clips

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.symetor.data.player.PlayerState
import com.symetor.ui.pages.ControllerPopupType
import com.symetor.ui.vm.SinglePlayerManagerViewModel

/**
 * Player controls overlay, shown only in full-screen mode. Every selection closes the open popup.
 */
internal class VideoPlayerOverlayContent(
    private val isFullScreen: Boolean,
    private val onSelectSource: (String) -> Unit,
    private val onSelectNid: (Int) -> Unit,
    private val playerKit: SinglePlayerManagerViewModel,
    private val controllerPopupType: MutableState<ControllerPopupType>,
    private val playerState: State<PlayerState>,
) {
    @Composable
    operator fun BoxScope.invoke() {
        // Outside full-screen mode nothing is emitted.
        if (isFullScreen) {
            // Reading both state values during composition subscribes this overlay, so it
            // recomposes when either changes.
            val popupType = controllerPopupType.value
            val currentSpeed = playerState.value.speed
            
            ControlledOverlay(
                currentSpeed,
                popupType,
                { source ->
                    onSelectSource(source)
                    controllerPopupType.value = ControllerPopupType.NONE
                },
                { nid ->
                    onSelectNid(nid)
                    controllerPopupType.value = ControllerPopupType.NONE
                },
                { speed ->
                    playerKit.setSpeed(speed)
                    controllerPopupType.value = ControllerPopupType.NONE
                },
            )
        }
    }
}
