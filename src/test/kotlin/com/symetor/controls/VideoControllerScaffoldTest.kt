/*
 * Drives VideoControllerScaffold under Robolectric with recording lambdas in place of a real
 * player, then checks what the scaffold reports through them. Each test calls show() once, which
 * composes the scaffold for a 100-second item at 10 seconds. The callbacks append to speeds, seeks
 * and saved, or bump retries, and the assertions read those lists after simulated taps, drags and
 * semantics actions. The player state sits in a Compose mutableStateOf field, so a test can change
 * it after composition and the scaffold recomposes with the new value.
 */
package com.symetor.controls

import android.media.AudioManager
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.media3.ui.AspectRatioFrameLayout
import com.symetor.data.player.PlayerState
import com.symetor.persist.VodViewHistoryEntity
import com.symetor.ui.clips.SpeedOpt
import com.symetor.ui.clips.VideoControllerScaffold
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VideoControllerScaffoldTest {
    @get:Rule val rule = createComposeRule()

    /**
     * Every speed the scaffold asks for, in order. onResetSpeed also records 1f here, so a reset
     * shows up as a plain 1.0 entry after any set speed.
     */
    private val speeds = mutableListOf<Float>()
    private val seeks = mutableListOf<Long>()
    private val saved = mutableListOf<VodViewHistoryEntity>()
    private var retries = 0
    /**
     * 100_000 ms long and at 10_000 ms. progressRowSeekCallsOnSeek derives its expected 50_000
     * from this duration, and positionIsSavedToHistory expects the duration to reach the saved
     * entry unchanged.
     */
    private val state = mutableStateOf(PlayerState(durationMs = 100_000L, positionMs = 10_000L))

    /**
     * Assigned during composition from the context's AudioManager, so the volume test can only
     * read it after show() has run.
     */
    private lateinit var audio: AudioManager

    /**
     * The compose rule accepts a single setContent per test, so each test calls show exactly once,
     * before any interaction.
     */
    private fun show(errMsg: String? = null) = rule.setContent {
        audio = LocalContext.current.getSystemService(AudioManager::class.java)!!
        // Local to the composed content: onPopupSpeed flips it, and onDismissPopup or a choice in
        // SpeedOpt clears it. While it is true, overlayContent becomes a SpeedOpt whose choice
        // records the speed and closes the popup.
        var speedPopup by remember { mutableStateOf(false) }
        VideoControllerScaffold(
            errMsg = errMsg, resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT, mediaItem = VodViewHistoryEntity(vodId = "7", vodName = "测试片"),
            playerState = state.value, fullScreen = true, danmakuEnabled = true,
            onDismissPopup = { speedPopup = false }, onBack = {}, onBackPressed = {}, onFullScreenToggle = {},
            onToggleResizeMode = {}, onRetry = { retries++ }, onSeek = { seeks += it }, onReloadUrl = {},
            onPopupSource = {}, onPopupSpeed = { speedPopup = !speedPopup }, onPopupEpisode = {}, onPopupDanmaku = {},
            onToggleDanmaku = {}, onPopupSkip = {}, onSetSpeed = { speeds += it }, onResetSpeed = { speeds += 1f },
            casting = false, onSpeedOrCast = {}, onStopCasting = {}, onSaveToHistory = { saved += it },
            overlayContent = if (speedPopup) ({ SpeedOpt(state.value.speed) { s -> speeds += s; speedPopup = false } }) else null,
        )
    }

    @Test
    fun lockHidesControlsUntilUnlocked() {
        show()
        rule.onNodeWithText("倍速").assertIsDisplayed()
        // The lock control is expected to stay reachable while everything else is hidden, since
        // the same node is clicked again to unlock.
        rule.onNodeWithContentDescription("锁定").performClick()
        rule.onNodeWithText("倍速").assertDoesNotExist()
        rule.onNodeWithContentDescription("返回").assertDoesNotExist()
        rule.onNodeWithContentDescription("锁定").performClick()
        rule.onNodeWithText("倍速").assertIsDisplayed()
    }

    @Test
    fun speedPopupSetsSpeed() {
        show()
        // Opening the popup goes through onPopupSpeed. The 1.5 option comes from SpeedOpt in the
        // overlay, and choosing it records 1.5f and clears the flag, so its text must disappear.
        rule.onNodeWithText("倍速").performClick()
        rule.onNodeWithText("1.5倍速").performClick()
        assertEquals(listOf(1.5f), speeds)
        rule.onNodeWithText("1.5倍速").assertDoesNotExist()
    }

    @Test
    fun longPressPlaysAtDoubleSpeedThenResets() {
        show()
        // A long click at the centre is expected to request 2f when the hold starts and 1f when it
        // ends, giving [2f, 1f].
        rule.onRoot().performTouchInput { longClick(center) }
        assertEquals(listOf(2f, 1f), speeds)
        // Ending the hold is no tap: the controls stay as they were.
        rule.onNodeWithText("倍速").assertIsDisplayed()
    }

    @Test
    fun slowUpwardDragOnTheRightRaisesTheVolume() {
        show()
        val before = audio.getStreamVolume(AudioManager.STREAM_MUSIC)
        // Many small moves, each well under one volume step.
        rule.onRoot().performTouchInput {
            // The press lands five sixths across, on the right-hand side. 40 moves of 2 px each
            // add up to 80 px upward, so the volume can only rise if the scaffold accumulates the
            // small deltas instead of discarding each one.
            down(Offset(width * 5 / 6f, height * 0.4f))
            repeat(40) { moveBy(Offset(0f, -2f)) }
            up()
        }
        assertTrue(audio.getStreamVolume(AudioManager.STREAM_MUSIC) > before)
    }

    @Test
    fun progressRowSeekCallsOnSeek() {
        show()
        // The progress row is found by its SetProgress action. A fraction of 0.5 of durationMs
        // 100_000 is expected to arrive at onSeek as 50_000.
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(0.5f) }
        assertEquals(listOf(50_000L), seeks)
    }

    @Test
    fun errorOffersRetry() {
        // With errMsg set, the scaffold is expected to show the message together with a retry
        // control wired to onRetry.
        show(errMsg = "播放失败")
        rule.onNodeWithText("播放失败").assertIsDisplayed()
        rule.onNodeWithText("重试").performClick()
        assertEquals(1, retries)
    }

    @Test
    fun positionIsSavedToHistory() {
        show()
        // The state is changed after composition, to playing at 42_000 ms. Advancing the clock
        // 2_500 ms is expected to trigger at least one save. That save takes vodId from mediaItem
        // and its position and duration from the player state.
        state.value = state.value.copy(positionMs = 42_000L, playing = true)
        rule.mainClock.advanceTimeBy(2_500L)
        rule.waitForIdle()
        assertTrue(saved.isNotEmpty())
        assertEquals("7", saved.last().vodId)
        assertEquals(42_000L, saved.last().positionMs)
        assertEquals(100_000L, saved.last().durationMs)
    }
}
