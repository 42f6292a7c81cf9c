package com.symetor.shell

import android.net.ConnectivityManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import com.symetor.MainActivity
import com.symetor.agent.ApplicationStatePrepared
import com.symetor.agent.NavigationEvent
import com.symetor.agent.SharedStat
import com.symetor.persist.JsonPrefs
import com.symetor.rpc.ApiService
import com.symetor.stub.StubApiServer
import com.symetor.ui.vm.AdsViewModel
import com.symetor.ui.vm.GlobalViewModel
import com.symetor.ui.vm.PlaybackGate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ShellTest {
    // Set before the rule launches the activity, so the Hilt graph's Retrofit points at the stub.
    init { ApiService.BASE_URL = StubApiServer.start() }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /** Waits for a condition on app state, letting the main looper run between checks. */
    private fun until(ms: Long = 10_000, cond: () -> Boolean) = rule.waitUntil(ms) { rule.waitForIdle(); cond() }

    private fun waitText(text: String, substring: Boolean = false) = rule.waitUntil(20_000) {
        rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    /** Waits for home and closes the start-up notice (from the popup API); closing it must not end the app. */
    private fun home() {
        waitText("我的")
        waitText("欢迎使用", substring = true)
        rule.onNodeWithText("确定").performClick()
        rule.waitForIdle()
        assertFalse(rule.activity.isFinishing)
    }

    @Test
    fun startRunsSplashIntoHome() {
        home()
        assertEquals(SharedStat.Success, ApplicationStatePrepared.state.value)
        assertTrue(StubApiServer.logs.any { it.startsWith(ApiService.LogPath) })
    }

    @Test
    fun offlineCoverShowsUntilTheNetworkReturns() {
        home()
        val manager = rule.activity.getSystemService(ConnectivityManager::class.java)!!
        val network = manager.activeNetwork!!
        val cover = "没有网络连接，请检查您的网络设置。"
        rule.runOnUiThread { shadowOf(manager).networkCallbacks.forEach { it.onLost(network) } }
        waitText(cover)
        rule.runOnUiThread { shadowOf(manager).networkCallbacks.forEach { it.onAvailable(network) } }
        rule.waitUntil(5_000) { rule.onAllNodesWithText(cover).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun backAsksToExitAndConfirmFinishes() {
        home()
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        waitText("您确定要退出应用吗？")
        rule.onNodeWithText("确定").performClick()
        rule.waitForIdle()
        assertTrue(rule.activity.isFinishing)
    }

    @Test
    fun rewardDialogGatesPlayback() {
        home()
        val ads = ViewModelProvider(rule.activity)[AdsViewModel::class.java]
        val global = ViewModelProvider(rule.activity)[GlobalViewModel::class.java]
        assertFalse(ads.allowedToday.value)

        // Declining keeps playback locked.
        global.emitNavEvent(NavigationEvent.RewardDialog)
        waitText("观看广告解锁播放权限")
        rule.onNodeWithText("暂时不了").performClick()
        rule.waitUntil(5_000) { rule.onAllNodesWithText("观看广告解锁播放权限").fetchSemanticsNodes().isEmpty() }
        assertFalse(ads.allowedToday.value)

        // Confirming shows the reward ad; the stand-in has no fill, so the failure path unlocks
        // playback for now (logged as a failed show), without a reward kept for the day.
        global.emitNavEvent(NavigationEvent.RewardDialog)
        waitText("确定观看")
        rule.onNodeWithText("确定观看").performClick()
        until { ads.allowedToday.value }
        until { StubApiServer.logs.any { it.startsWith(ApiService.TrackLogPath) && "cate=14" in it } }
        val prefs = JsonPrefs(rule.activity.applicationContext)
        assertFalse(PlaybackGate(prefs).allowedToday.value)

        // A reward (the test's own call) is kept for the rest of the day.
        ads.markPlayedToday()
        assertTrue(PlaybackGate(prefs).allowedToday.value)
    }
}
