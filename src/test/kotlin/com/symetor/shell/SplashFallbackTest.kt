package com.symetor.shell

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import com.symetor.MainActivity
import com.symetor.agent.ApplicationStatePrepared
import com.symetor.agent.SharedStat
import com.symetor.rpc.ApiService
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Start-up that fails turns the splash ad off; the splash still gives way to home. */
@RunWith(RobolectricTestRunner::class)
class SplashFallbackTest {
    // A local port nothing listens on, so every call of the start-up fails at once.
    init { ApiService.BASE_URL = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/" }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun failedStartUpStillEndsTheSplash() {
        rule.waitUntil(20_000) { rule.onAllNodesWithText("我的").fetchSemanticsNodes().isNotEmpty() }
        assertEquals(SharedStat.Failure, ApplicationStatePrepared.state.value)
    }
}
