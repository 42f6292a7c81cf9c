/*
 * Supplies the top bar's action buttons. In fullscreen these are a resize-mode toggle and an
 * exit-fullscreen button; otherwise there is a single cast button. Each click handler sets visible
 * to true and calls kickAutoHide with the same shared states and delay. The caller's callback runs
 * first for the fullscreen buttons and last for cast.
 */
package com.symetor.ui.clips

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * 顶部悬停栏 - actions 区域。
 */
internal class TopOverlayBarContent(
    private val isFullscreen: Boolean,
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
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        // Each click lambda is remembered with only its callback, coroutineScope and
        // autoHideMillis as keys, so the MutableState holders it uses are the ones from the
        // composition that first created it.
        if (isFullscreen) {
            // 资源比例切换
            val onResize = remember(onToggleResize, coroutineScope, autoHideMillis) {
                {
                    onToggleResize()
                    visible.value = true
                    kickAutoHide(coroutineScope, locked, visible, userInteracting, suppressAutoHideUntil, hideJob, autoHideMillis)
                }
            }
            // resizeMode only chooses which icon is drawn; the actual mode change happens in
            // onToggleResize.
            IconButton(
                onClick = onResize,
                content = { ResizeIconContent(resizeMode)() },
            )

            // 退出全屏
            val onFullscreen = remember(onToggleFullscreen, coroutineScope, autoHideMillis) {
                {
                    onToggleFullscreen()
                    // The lock is cleared before kickAutoHide runs, so it is called with locked
                    // already false.
                    locked.value = false
                    visible.value = true
                    kickAutoHide(coroutineScope, locked, visible, userInteracting, suppressAutoHideUntil, hideJob, autoHideMillis)
                }
            }
            IconButton(
                onClick = onFullscreen,
                content = { PlayerMinimizeIcon() },
            )
        } else {
            // 投屏
            val onCast = remember(coroutineScope, autoHideMillis, onCastClick) {
                {
                    // Visibility and kickAutoHide come before onCastClick here, so they have
                    // already taken effect even if onCastClick throws.
                    visible.value = true
                    kickAutoHide(coroutineScope, locked, visible, userInteracting, suppressAutoHideUntil, hideJob, autoHideMillis)
                    onCastClick()
                }
            }
            IconButton(
                onClick = onCast,
                content = { CastIcon() },
            )
        }
    }
}
