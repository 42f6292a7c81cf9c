/*
 * Draws a round, half-transparent lock button, centred vertically at the start edge and padded by
 * the horizontal safe insets. Tapping it flips the shared locked flag. Unlocking also shows the
 * controls and restarts hiding through kickAutoHide. All flags and the hide job are MutableState
 * holders that the caller passes in, which this class only reads and writes.
 */
package com.symetor.ui.clips

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.LayoutDirection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class ControllerScaffoldContent(
    private val safeInsets: PaddingValues,
    private val scope: CoroutineScope,
    private val autoHideMillis: Long,
    private val locked: MutableState<Boolean>,
    private val visible: MutableState<Boolean>,
    private val userInteracting: MutableState<Boolean>,
    private val suppressAutoHideUntil: MutableState<Long>,
    private val hideJob: MutableState<Job?>
) {
    @Composable
    operator fun AnimatedVisibilityScope.invoke() {
        // Left and right insets are read with Ltr fixed and applied as start and end; top and
        // bottom insets are not applied.
        Box(
            modifier =
                Modifier.fillMaxSize()
                    .padding(
                        start = safeInsets.calculateLeftPadding(LayoutDirection.Ltr),
                        end = safeInsets.calculateRightPadding(LayoutDirection.Ltr)
                    ),
            contentAlignment = Alignment.TopStart
        ) {
            Column(
                modifier = Modifier.fillMaxHeight(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.Start
            ) {
                // Toggles the lock; on unlock the controls are shown and the auto-hide timer restarts.
                val onClick =
                    remember(scope, autoHideMillis) {
                        {
                            // The branch reads locked after the flip, so locking leaves visibility
                            // and hideJob untouched.
                            locked.value = !locked.value
                            if (!locked.value) {
                                visible.value = true
                                // This runs after visible is set, so the restarted timer begins
                                // from a shown state.
                                kickAutoHide(
                                    autoHideMillis = autoHideMillis,
                                    scope = scope,
                                    locked = locked,
                                    visible = visible,
                                    userInteracting = userInteracting,
                                    suppressAutoHideUntil = suppressAutoHideUntil,
                                    hideJob = hideJob
                                )
                            }
                        }
                    }

                // The whole circle is the tap target, and its 0.5 alpha black fill is the same
                // whether locked or not.
                Surface(
                    onClick = onClick,
                    shape = CircleShape,
                    color = Color.Black.copy(alpha = 0.5f)
                ) {
                    // Builds a LockToggleIcon from the shared locked holder and draws it at once
                    // through its invoke operator.
                    LockToggleIcon(locked = locked)()
                }
            }
        }
    }
}
