package com.symetor.vod

import android.os.Looper
import androidx.activity.compose.setContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.text.TextLayoutResult
import com.symetor.MainActivity
import com.symetor.cast.CastManager
import com.symetor.data.vmodel.VodChanPlayUrl
import com.symetor.data.vmodel.VodDetail
import com.symetor.data.vmodel.VodPlayList
import com.symetor.data.vmodel.VodSource
import com.symetor.stub.CastRenderer
import com.symetor.persist.HistoryStore
import com.symetor.persist.JsonPrefs
import com.symetor.persist.VodViewHistoryEntity
import com.symetor.rpc.ApiService
import com.symetor.stub.StubApiServer
import com.symetor.ui.pages.VodClarifySubPage
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** From the app's start: a vod tap opens its page, the play URL plays in ExoPlayer from the saved position, a source change reloads it, the labels under the player open their sheets, episodes sharing a url are each listed, the cast icon casts it. */
@RunWith(RobolectricTestRunner::class)
class VodPageFlowTest {
    init {
        ApiService.BASE_URL = StubApiServer.start()
        // Watched before: the page resumes there.
        HistoryStore(JsonPrefs(RuntimeEnvironment.getApplication()))
            .save(VodViewHistoryEntity(vodId = "1", currSourceid = "hd", currEpisodeNid = 1, positionMs = 30_000))
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /** Steps the looper and the frame clock (the page's tickers never let the rule's idle wait end). */
    private fun until(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!cond()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            rule.mainClock.advanceTimeBy(50)
            Thread.sleep(10)
        }
    }

    private fun waitText(text: String, substring: Boolean = false) =
        until(text) { rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    /** Position and duration both read 0:30 or later: the resume seek landed (Robolectric's player may then run on to the end). */
    private fun waitResumed() = until("the saved position") {
        val time = Regex("0:[3-5]\\d|1:00")
        rule.onAllNodes(SemanticsMatcher("time from 0:30") { node ->
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { time.matches(it.text) }
        }).fetchSemanticsNodes().size >= 2
    }

    private fun waitMedia(path: String) = until(path) { StubApiServer.requests.any { it.path == path } }

    /** The colour each node with [text] is drawn in. */
    private fun colors(text: String) = rule.onAllNodesWithText(text, useUnmergedTree = true).fetchSemanticsNodes().map { node ->
        mutableListOf<TextLayoutResult>().also { node.config[SemanticsActions.GetTextLayoutResult].action!!(it) }.single().layoutInput.style.color
    }

    /** From the start: past the notice, taps [name] on page 0; playback is locked behind the reward dialog. */
    private fun openVod(name: String) {
        waitText("我的")
        waitText("欢迎使用", substring = true)
        rule.onNodeWithText("确定").performClick()
        waitText(name)
        rule.onAllNodesWithText(name)[0].performScrollTo().performClick()
        waitText("观看广告解锁播放权限")
    }

    /** Opens 星海漫游; the reward ad's no-fill stand-in unlocks playback. */
    private fun openVodPastTheRewardAd() {
        openVod("星海漫游")
        rule.onNodeWithText("确定观看").performClick()
    }

    @Test
    fun vodTapOpensDetailAndPlays() {
        openVodPastTheRewardAd()
        waitMedia("/media/1/hd/1.wav")
        // ExoPlayer ready: the duration of the served minute shows, and the saved position.
        waitText("1:00")
        waitResumed()
        rule.onNodeWithText("换源").performClick()
        rule.onNodeWithText("极速线路").performClick()
        waitMedia("/media/1/fast/1.wav")
    }

    @Test
    fun labelsUnderThePlayerOpenTheirSheets() {
        openVod("都市微光") // 6 episodes; declining the ad keeps episode 1 from playing on
        rule.onNodeWithText("暂时不了").performClick()
        // The 选集 heading and the playing episode read on the light page, the playing one in its own colour.
        waitText("第2集")
        assertTrue(colors("选集").any { it.luminance() < 0.5f })
        val playing = colors("第1集").single()
        assertTrue(playing.luminance() < 0.5f && playing !in colors("第2集"))
        // 查看全部 opens the episode sheet, which marks the playing episode.
        rule.onNodeWithText("查看全部").performClick()
        until("the episode sheet") { colors("第2集").size == 2 }
        assertTrue(Color.White in colors("第1集") && Color.White !in colors("第2集"))
        // 简介 opens the details sheet.
        rule.onNodeWithText("简介").performClick()
        waitText("导演：", substring = true)
    }

    @Test
    fun episodesSharingOneUrlAreEachListed() {
        val urls = listOf(VodChanPlayUrl(1, "第1集", "same.m3u8"), VodChanPlayUrl(2, "第2集", "same.m3u8"))
        val detail = VodDetail(vodId = "1", vodName = "星海漫游", vodSources = listOf(VodSource("hd", "高清线路", vodPlayList = VodPlayList(urls))))
        rule.runOnUiThread { rule.activity.setContent { VodClarifySubPage(detail = detail) } }
        waitText("第2集")
        waitText("第1集")
    }

    @Test
    fun castIconCastsThePlayingVodToThePickedRenderer() {
        val renderer = CastRenderer()
        CastManager.searchAddress = renderer.start()
        openVodPastTheRewardAd()
        waitResumed()
        // No renderer chosen yet: the cast icon opens the cast page, which lists the stand-in.
        until("cast icon") { rule.onAllNodesWithContentDescription("投屏").fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodesWithContentDescription("投屏")[0].performClick()
        waitText("Stub Renderer")
        rule.onNodeWithText("Stub Renderer").performClick()
        // The URL, then play, then the local position (at least the saved 30 s; the clock runs on meanwhile).
        until("cast") { renderer.calls.any { it.first == "Seek" } }
        assertEquals(listOf("SetAVTransportURI", "Play", "Seek"), renderer.calls.take(3).map { it.first })
        assertTrue(renderer.calls[0].second["CurrentURI"]!!.endsWith("/media/1/hd/1.wav"))
        assertTrue(renderer.calls[2].second["Target"]!! >= "00:00:30")
        waitText("退出投屏")
        rule.onNodeWithText("退出投屏").performClick()
        until("stop") { renderer.calls.any { it.first == "Stop" } }
        // Stopped for good: the player does not cast again on its own.
        val end = System.currentTimeMillis() + 1000
        until("a second") { System.currentTimeMillis() > end }
        assertEquals("Stop", renderer.calls.last().first)
        renderer.stop()
    }
}
