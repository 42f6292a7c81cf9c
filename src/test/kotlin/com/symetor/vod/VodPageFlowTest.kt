package com.symetor.vod

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import com.symetor.MainActivity
import com.symetor.rpc.ApiService
import com.symetor.stub.StubApiServer
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** From the app's start: a vod tap opens its page, the play URL plays in ExoPlayer, the page's controls change it. */
@RunWith(RobolectricTestRunner::class)
class VodPageFlowTest {
    init { ApiService.BASE_URL = StubApiServer.start() }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun waitText(text: String, substring: Boolean = false) = try { rule.waitUntil(20_000) {
        rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    } } catch (e: Throwable) { println("DUMP " + rule.onRoot(useUnmergedTree = true).printToString()); throw e }

    private fun waitMedia(path: String) = rule.waitUntil(20_000) { StubApiServer.requests.any { it.path == path } }

    @Test
    fun vodTapOpensDetailAndPlays() {
        waitText("我的")
        waitText("欢迎使用", substring = true)
        rule.onNodeWithText("确定").performClick()
        waitText("星海漫游")
        rule.onAllNodesWithText("星海漫游")[0].performClick()
        // Playback is locked until the reward ad; the stand-in has no fill, which unlocks it.
        waitText("观看广告解锁播放权限")
        rule.onNodeWithText("确定观看").performClick()
        val ads = androidx.lifecycle.ViewModelProvider(rule.activity)[com.symetor.ui.vm.AdsViewModel::class.java]
        try { rule.waitUntil(10_000) { ads.allowedToday.value } } catch (e: Throwable) { println("DBG gate still locked") }
        println("DBG dialog=" + rule.onAllNodesWithText("确定观看").fetchSemanticsNodes().size + " logs=" + StubApiServer.logs.takeLast(5))
        println("DBG allowed=" + ads.allowedToday.value + " reqs=" + StubApiServer.requests.map { it.path }.takeLast(15))
        waitMedia("/media/1/hd/1.wav")
        // ExoPlayer ready: the duration of the served minute shows.
        waitText("1:00")
        rule.onNodeWithText("换源").performClick()
        rule.onNodeWithText("极速线路").performClick()
        waitMedia("/media/1/fast/1.wav")
    }
}
