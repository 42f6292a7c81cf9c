/*
 * Builds the player's top bar content for an AnimatedVisibility block. It writes the bar's
 * measured height into a shared int state and picks a title. It passes every player callback and
 * shared state on to TopOverlayBarContent, which draws the action buttons. Because the state
 * holders are shared rather than copied, changes the actions make to visible, locked or hideJob
 * are seen by every other reader of the same holders.
 */
package com.symetor.ui.clips

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import com.symetor.persist.VodViewHistoryEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class TopBarVisibilityContent(
    private val topBarHeightPx: MutableIntState,
    private val isFullscreen: Boolean,
    private val vodBase: VodViewHistoryEntity,
    private val onBack: () -> Unit,
    private val onToggleResize: () -> Unit,
    private val coroutineScope: CoroutineScope,
    private val autoHideMillis: Long,
    private val onToggleFullscreen: () -> Unit,
    private val onCastClick: () -> Unit,
    private val visible: MutableState<Boolean>,
    private val locked: MutableState<Boolean>,
    private val userInteracting: MutableState<Boolean>,
    private val suppressAutoHideUntil: MutableState<Long>,
    private val hideJob: MutableState<Job?>,
    private val resizeMode: Int,
) : @Composable (AnimatedVisibilityScope) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedVisibilityScope) {
        // Remembered without keys, so one lambda instance is reused across recompositions and
        // captures topBarHeightPx as first passed; each layout pass stores the bar's pixel height,
        // so a bar measured 144 px tall stores 144.
        val onPositioned = remember {
            { coordinates: LayoutCoordinates ->
                topBarHeightPx.intValue = coordinates.size.height
            }
        }
        Box(
            modifier = Modifier.onGloballyPositioned(onPositioned),
            contentAlignment = Alignment.TopStart,
        ) {
            // Only fullscreen shows a title, and orEmpty turns a null name or label into empty
            // text: vodName "Ep1" with a null nidLabel gives "Ep1 " with a trailing space.
            val title = if (isFullscreen) {
                "${vodBase.vodName.orEmpty()} ${vodBase.nidLabel.orEmpty()}"
            } else {
                ""
            }
            // The bar is always passed visible = true, and showing or hiding is left to the
            // AnimatedVisibilityScope this content runs in; a new TopOverlayBarContent is built
            // each time actions composes and is invoked with the lambda's RowScope receiver.
            TopOverlayBar(
                title = title,
                visible = true,
                onBack = onBack,
                actions = { TopOverlayBarContent(
                    isFullscreen = isFullscreen,
                    onToggleResize = onToggleResize,
                    coroutineScope = coroutineScope,
                    autoHideMillis = autoHideMillis,
                    onToggleFullscreen = onToggleFullscreen,
                    onCastClick = onCastClick,
                    visible = visible,
                    locked = locked,
                    userInteracting = userInteracting,
                    suppressAutoHideUntil = suppressAutoHideUntil,
                    hideJob = hideJob,
                    resizeMode = resizeMode,
                )(this) },
            )
        }
    }
}
