/*
 * Drives the profile tab of MainActivity through Compose UI tests on Robolectric.
 * ApiService.BASE_URL is pointed at StubApiServer in the initializer, before the rule field
 * launches the activity. Each test first dismisses the start-up notice and opens the profile tab.
 * It then works through login, register, the quick actions, the vod page and downloads. Checks
 * cover toasts, on-screen text, started intents, requests the server recorded and view model
 * state. The helpers wait with the main looper running, because network answers and navigation
 * arrive later than the click that caused them.
 */
package com.symetor.profile

import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import com.symetor.MainActivity
import com.symetor.agent.NavigationEvent
import com.symetor.config.Route
import com.symetor.data.vmodel.VodDetail
import com.symetor.persist.DownloadState
import com.symetor.rpc.ApiService
import com.symetor.stub.StubApiServer
import com.symetor.ui.clips.Episode
import com.symetor.ui.vm.DownloadsViewModel
import com.symetor.ui.vm.GlobalViewModel
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ProfileTest {
    init { ApiService.BASE_URL = StubApiServer.start() }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /** Waits for a condition on app state, letting the main looper run between checks. */
    private fun until(ms: Long = 10_000, cond: () -> Boolean) = rule.waitUntil(ms) { rule.waitForIdle(); cond() }

    /**
     * Waits up to 20 seconds until at least one node shows the text, for screens that depend on
     * network answers.
     */
    private fun waitText(text: String, substring: Boolean = false) = rule.waitUntil(20_000) {
        rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Waiting for idle after the click lets the next lookup see the recomposed screen.
     */
    private fun click(text: String) = rule.onNodeWithText(text).performClick().also { rule.waitForIdle() }

    /**
     * Back is dispatched on the UI thread so the app's registered back handlers run as on a
     * device.
     */
    private fun back() = rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }.also { rule.waitForIdle() }

    /**
     * Scoped to the activity, so each read gives the same instance.
     */
    private val global get() = ViewModelProvider(rule.activity)[GlobalViewModel::class.java]

    private fun openProfile() {
        waitText("欢迎使用", substring = true)
        // The button closes the start-up notice that sits over home.
        click("确定")
        click("我的")
        waitText("登录 / 注册")
    }

    /**
     * The fields are found by their label text; typing fills them before the confirm button sends
     * the form.
     */
    private fun submit(user: String, pwd: String) {
        rule.onNodeWithText("用户名").performTextInput(user)
        rule.onNodeWithText("密码").performTextInput(pwd)
        click("确定")
    }

    @Test
    fun wrongPasswordIsRefusedOnScreen() {
        openProfile()
        click("马上登录")
        submit("nobody", "wrong")
        // The refusal shows only as a toast; the sheet stays open with its username field.
        until { ShadowToast.getTextOfLatestToast() == "用户名或密码错误" }
        rule.onNodeWithText("用户名").assertExists()
    }

    @Test
    fun registerThenLoginShowsTheUserAndSignsRequests() {
        // A suffix from the nanosecond clock, below 100000, makes a clash with names registered
        // earlier unlikely.
        val name = "u${System.nanoTime() % 100000}"
        openProfile()
        click("马上登录")
        click("注册") // the sheet's mode switch
        // Requests before this index come from start-up and are skipped below.
        val from = StubApiServer.requests.size
        submit(name, "pw1")
        until { StubApiServer.requests.drop(from).any { it.path == "/api-vod/user/register" } }
        rule.waitForIdle()
        click("确定") // the sheet is back in login mode with the same input
        // The username field disappearing means the sheet closed after a successful login.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("用户名").fetchSemanticsNodes().isEmpty() }
        waitText(name)
        // prefetch sends new requests, which must now carry the registered user's token in
        // Authorization.
        global.prefetch()
        until {
            StubApiServer.requests.drop(from).any {
                it.path!!.startsWith("/vod-app/index/appVersion") && it.getHeader("Authorization")!!.startsWith("user-token-")
            }
        }
    }

    @Test
    fun quickActionsAndPagesOpen() {
        openProfile()
        click("收藏"); waitText("暂无收藏"); back()
        click("我的下载"); waitText("暂无下载"); back()
        click("分享好友"); waitText("分享给好友"); click("分享给好友")
        // Robolectric records started activities; the share goes out as a chooser wrapping the
        // text intent.
        val share = shadowOf(rule.activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        val text = share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text.startsWith("NB ") && text.endsWith("https://official.example"))
        back()
        click("加入 TG 群")
        assertEquals("t.me", shadowOf(rule.activity.application).nextStartedActivity.data!!.host)
        click("进入官网")
        assertEquals("https://official.example", shadowOf(rule.activity.application).nextStartedActivity.dataString)

        rule.onNodeWithContentDescription("更多").performClick()
        waitText("版本号", substring = true)
        click("免责声明"); waitText("版权归原作者所有", substring = true); back()
        click("隐私政策"); waitText("不会向第三方", substring = true); back()
        // This back closes the page opened by 更多 and returns to the profile.
        back()
        waitText("登录 / 注册")
    }

    @Test
    fun favouriteToggledOnDetailShowsOnFavourites() {
        openProfile()
        // Opens the vod page for id 1 directly through the global navigation events.
        global.emitNavEvent(NavigationEvent.NavigateNew(Route.Vod.withMapArgs(mutableMapOf("id" to 1))))
        waitText("暂时不了") // playback is locked: decline the reward ad
        click("暂时不了")
        waitText("星海漫游")
        // On the vod page this is the favourite button; after back, the same text is the profile's
        // quick action.
        click("收藏")
        back()
        click("收藏")
        waitText("星海漫游")
        click("星海漫游")
        // Waiting for 换源 confirms that the vod page opened again from the favourites list.
        waitText("换源")
    }

    @Test
    fun downloadedEpisodeIsOnDiskAndListed() {
        openProfile()
        val downloads = ViewModelProvider(rule.activity)[DownloadsViewModel::class.java]
        // Enqueues episode 1 of vod 2 directly, on the activity-scoped view model that the
        // downloads page also reads.
        downloads.enqueue(VodDetail(vodId = "2", vodName = "铁拳行动"), Episode(1, 0, "正片", "2-hd-1"))
        // DONE on the first item means the file is written and its path is set.
        until(20_000) { downloads.items.value.firstOrNull()?.state == DownloadState.DONE }
        val file = File(downloads.items.value.first().path!!)
        assertTrue(file.isFile && file.length() > 0)
        click("我的下载")
        waitText("正片 · 已下载")
    }
}
