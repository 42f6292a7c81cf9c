/*
 * Checks three small player-control helpers: the seek label text, when controls are kept from
 * auto-hiding, and clamping a drag value into 0..1.
 */
package com.symetor.controls

import androidx.compose.runtime.mutableStateOf
import com.symetor.ui.clips.buildSeekLabel
import com.symetor.ui.clips.clamp01
import com.symetor.ui.clips.shouldSuppressAutoHide
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ControlRulesTest {
    @Test
    fun seekLabelShowsTargetAndSignedJump() {
        // The target is 80_000 ms, which reads "1:20", and 80_000 − 60_000 = +20_000 ms gives
        // "(+20s)". For the second case, 55_000 − 60_000 gives "(-5s)".
        assertEquals("1:20 (+20s)", buildSeekLabel(60_000L, 80_000L, false))
        assertEquals("0:55 (-5s)", buildSeekLabel(60_000L, 55_000L, false))
        // An hour-long clip keeps the hour field even below one hour.
        assertEquals("0:59:00 (-120s)", buildSeekLabel(3_660_000L, 3_540_000L, true))
    }

    @Test
    fun autoHideIsSuppressedWhileLockedHiddenInteractingOrInWindow() {
        // Each condition is wrapped in `mutableStateOf` because the helper reads state holders;
        // the defaults describe visible, unlocked, idle controls with no hold time set.
        fun suppressed(locked: Boolean = false, visible: Boolean = true, interacting: Boolean = false, until: Long = 0L) =
            shouldSuppressAutoHide(mutableStateOf(locked), mutableStateOf(visible), mutableStateOf(interacting), mutableStateOf(until))
        assertFalse(suppressed())
        assertTrue(suppressed(locked = true))
        assertTrue(suppressed(visible = false))
        assertTrue(suppressed(interacting = true))
        // Hiding stays suppressed while the `until` time lies in the future. One millisecond past
        // it, as in the next line, hiding is allowed again.
        assertTrue(suppressed(until = System.currentTimeMillis() + 10_000L))
        assertFalse(suppressed(until = System.currentTimeMillis() - 1L))
    }

    @Test
    fun clamp01KeepsDragValuesInRange() {
        assertEquals(1f, 1.4f.clamp01())
        assertEquals(0f, (-0.2f).clamp01())
        assertEquals(0.35f, 0.35f.clamp01())
    }
}
