/*
 * Runs the app's player view models on Robolectric without a UI. PlayerLayerTest builds
 * SinglePlayerManagerViewModel by hand and records every PlayerOneShot from its event bus into
 * seen. It loads a WAV served by StubApiServer, then polls through awaitMain while checking
 * playback state, speed, resize mode, seeking, pause and the switch to the IJK engine.
 * FullscreenRulesTest feeds device orientations to VodFullscreenViewModel and checks that changing
 * fullscreen by hand stops it following the device.
 */
package com.symetor.vod

import android.app.Application
import androidx.media3.common.Player
import androidx.media3.ui.AspectRatioFrameLayout
import com.symetor.cast.CastManager
import com.symetor.data.player.PlayerOneShot
import com.symetor.player.PlayerType
import com.symetor.stub.StubApiServer
import com.symetor.ui.vm.NavigationBus
import com.symetor.ui.pages.PlayerUiMode
import com.symetor.ui.vm.SinglePlayerManagerViewModel
import com.symetor.ui.vm.VodFullscreenViewModel
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The player layer (VideoPlayerManager through the page's player view model) on the served media. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PlayerLayerTest {
    private val kit = SinglePlayerManagerViewModel(RuntimeEnvironment.getApplication(), CastManager(), NavigationBus())
    /**
     * Events are appended by the collector while the test thread reads the list, so a
     * copy-on-write list is used.
     */
    private val seen = CopyOnWriteArrayList<PlayerOneShot>()

    init {
        // Unconfined starts collecting at once, during construction, so events from the first load
        // are not missed.
        CoroutineScope(Dispatchers.Unconfined).launch { kit.playerEventBus.events.collect { seen += it } }
    }

    /**
     * start() gives the base URL ending in a slash; one WAV episode is loaded.
     */
    private fun load() = kit.videoPlayerManager.loadUrlIfNeeded(StubApiServer.start() + "media/1/hd/1.wav")

    @Test
    fun exoPlayerReachesReadyAndFollowsTheControls() {
        load()
        val ready = awaitMain { kit.playerState.value.takeIf { it.playbackState == Player.STATE_READY } }
        // The served file lasts about a minute; the range allows for rounding in the reported
        // duration.
        assertTrue(ready.durationMs in 59_000L..61_000L)
        assertTrue(seen.any { it is PlayerOneShot.Prepared })
        kit.setSpeed(1.5f)
        assertEquals(1.5f, kit.playerState.value.speed)
        // One toggle moves from the starting resize mode to FILL.
        kit.toggleResize()
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FILL, kit.resizeMode.value)
        kit.videoPlayerManager.seekTo(30_000)
        awaitMain { kit.videoPlayerManager.getCurrentPosition().takeIf { it >= 30_000 } }
        kit.onPause()
        // Pausing must emit a PlayingChanged with playing false; only the latest such event is
        // checked.
        awaitMain { seen.lastOrNull { it is PlayerOneShot.PlayingChanged }?.takeIf { !(it as PlayerOneShot.PlayingChanged).playing } }
    }

    @Test
    fun switchToIjkReachesItsErrorPath() {
        load()
        awaitMain { kit.playerState.value.takeIf { it.playbackState == Player.STATE_READY } }
        kit.switchPlayerIfNeeded(PlayerType.IJK)
        assertEquals(PlayerType.IJK, kit.playerType.value)
        awaitMain { seen.firstOrNull { it is PlayerOneShot.Error } }
        // After the error the engine is back at STATE_IDLE.
        assertEquals(Player.STATE_IDLE, kit.playerState.value.playbackState)
        // Retry loads the URL again into the same engine, which fails again.
        seen.clear()
        // seen was cleared just before, so the wait below needs a new Error, not the earlier one.
        kit.onPlayPause()
        awaitMain { seen.firstOrNull { it is PlayerOneShot.Error } }
    }
}

/** Fullscreen follows the device until changed by hand, and again once the device matches. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FullscreenRulesTest {
    @Test
    fun manualChangeStopsFollowingUntilTheDeviceMatches() {
        val vm = VodFullscreenViewModel()
        // 90 and 270 degrees enter fullscreen while following the device; 0 and 180 leave it.
        vm.onDeviceOrientation(90)
        assertTrue(vm.uiMode.value.fullscreen)
        vm.onDeviceOrientation(0)
        assertFalse(vm.uiMode.value.fullscreen)
        vm.enterFullscreen(null)
        // After enterFullscreen by hand, a portrait reading is ignored: fullscreen stays on and
        // autoFollow is off.
        vm.onDeviceOrientation(0)
        assertEquals(PlayerUiMode(fullscreen = true, autoFollow = false), vm.uiMode.value)
        // Landscape now agrees with the manual choice, so following resumes.
        vm.onDeviceOrientation(270)
        assertTrue(vm.uiMode.value.autoFollow)
        vm.onDeviceOrientation(180)
        assertFalse(vm.uiMode.value.fullscreen)
        vm.toggleFullscreen()
        // After 180 fullscreen is off; the toggle turns it on, and restoreAuto turns following
        // back on, so both flags are true.
        vm.restoreAuto()
        assertEquals(PlayerUiMode(fullscreen = true, autoFollow = true), vm.uiMode.value)
    }
}
