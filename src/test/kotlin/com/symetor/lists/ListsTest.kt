/*
 * Starts MainActivity against StubApiServer and walks from home into search, a topic, the library
 * with a class preselected, and history. Each page is confirmed by its texts, and each opened vod
 * by a detail request carrying that id. Requests are read back from StubApiServer.requests with
 * their form bodies URL-decoded, so assertions can look for plain key=value pairs.
 * failedLibraryLoadRetries composes VodLibraryScreen over an ApiService that fails on demand. The
 * paging test calls VodLibraryPagingSource.load directly inside runBlocking.
 */
package com.symetor.lists

import androidx.activity.compose.setContent
import androidx.compose.runtime.remember
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.paging.PagingSource
import com.symetor.MainActivity
import com.symetor.agent.HiltRequestModule
import com.symetor.data.vmodel.SearchVodRequest
import com.symetor.data.vmodel.VodBean
import com.symetor.persist.VodViewHistoryEntity
import com.symetor.rpc.ApiService
import com.symetor.stub.StubApiServer
import com.symetor.ui.clips.VodLibraryScreen
import com.symetor.ui.theme.Nb_mobileTheme
import com.symetor.ui.vm.ViewHistoryViewModel
import com.symetor.ui.vm.VodLibraryPagingSource
import com.symetor.ui.vm.VodLibraryViewModel
import java.io.IOException
import java.net.URLDecoder
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Search, topic, vod library and history pages, opened from the app's start against the stub server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1000dp")
class ListsTest {
    /**
     * Set before the rule launches the activity, so every request from start-up goes to the stub.
     */
    init {
        ApiService.BASE_URL = StubApiServer.start()
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun waitFor(text: String, substring: Boolean = false) = rule.waitUntil(20_000) {
        rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    /** Home has left the screen (its transition is over). */
    private fun waitHomeGone() = rule.waitUntil(20_000) {
        rule.onAllNodesWithText("我的").fetchSemanticsNodes().isEmpty()
    }

    /**
     * A node counts as shown when its left and right edges lie within the root's width, which
     * excludes pager neighbours composed off screen.
     */
    private fun shownIndex(text: String): Int {
        val width = rule.onRoot().fetchSemanticsNode().size.width
        return rule.onAllNodesWithText(text).fetchSemanticsNodes()
            .indexOfFirst { it.boundsInRoot.left >= 0f && it.boundsInRoot.right <= width }
    }

    private fun clickShown(text: String) {
        rule.waitUntil(20_000) { shownIndex(text) >= 0 }
        rule.onAllNodesWithText(text)[shownIndex(text)].performClick()
        rule.waitForIdle()
    }

    /** Home, with the start-up notice closed. */
    private fun home() {
        // Home and its start-up notice are both waited for, and the notice is confirmed before any
        // test taps home.
        waitFor("我的")
        waitFor("欢迎使用", substring = true)
        rule.onNodeWithText("确定").performClick()
        rule.waitForIdle()
    }

    /**
     * clone() reads a copy so the recorded body stays readable for the next call. Decoding turns
     * the form encoding back into readable key=value text.
     */
    private fun bodies(path: String) = StubApiServer.requests.filter { it.path.orEmpty().startsWith(path) }
        .map { URLDecoder.decode(it.body.clone().readUtf8(), "UTF-8") }

    /** The vod page of [id] was opened: it asked for that vod's detail. */
    private fun waitVodOpened(id: Int) = rule.waitUntil(20_000) {
        // The id must start the body or follow &, and end it or precede &. So id=1 does not match
        // id=12 or a key that merely ends in id.
        bodies("/vod-app/vod/infoV2").any { Regex("(^|&)id=$id(&|$)").containsMatchIn(it) }
    }

    @Test
    fun searchFromTopBarShowsHotSuggestionsAndResults() {
        home()
        clickShown("搜索")
        waitHomeGone()
        waitFor("热搜总榜")
        waitFor("都市微光") // first of the stub's hot rank

        // A blank query sends nothing and keeps the hot list.
        val sent = bodies("/vod-app/vod/segSearch").size + bodies("/vod-app/vod/associate").size
        val field = rule.onNode(hasSetTextAction())
        field.performTextInput("   ")
        rule.onNodeWithText("搜索").performClick()
        rule.waitForIdle()
        assertEquals(sent, bodies("/vod-app/vod/segSearch").size + bodies("/vod-app/vod/associate").size)
        waitFor("热搜总榜")

        field.performTextClearance()
        // A single character is expected to bring the quick-search suggestions, including 星火少年,
        // before anything is submitted.
        field.performTextInput("星")
        waitFor("极速搜索")
        waitFor("星火少年")
        rule.onNodeWithText("搜索").performClick()
        waitFor("电影") // a result row's category
        // The last decoded segSearch body must carry the typed word.
        assertTrue("words=星" in bodies("/vod-app/vod/segSearch").last())
        // Targets the clickable result row, not the text field.
        rule.onNode(hasText("星海漫游") and hasClickAction() and !hasSetTextAction()).performClick()
        waitVodOpened(1)
    }

    @Test
    fun topicEntryOpensRankVods() {
        home()
        waitFor("热播电影")
        rule.onNode(
            hasScrollToNodeAction() and hasAnyDescendant(hasText("热播电影")) and
                SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange)
        ).performScrollToNode(hasText("星际科幻精选"))
        clickShown("星际科幻精选")
        waitHomeGone()
        waitFor("深空回声")
        waitFor("星火少年")
        // The topic page requested its rank detail with the id the topic entry carried, 301.
        assertTrue("rankId=301" in bodies("/vod-app/rank/detail").last())
        waitFor("星际科幻精选") // the page title
        clickShown("深空回声")
        waitVodOpened(4)
    }

    @Test
    fun classChipOpensLibraryPreselected() {
        home()
        clickShown("电影")
        waitFor("电影推荐")
        val before = bodies("/vod-app/vod/list").size
        clickShown("科幻")
        waitHomeGone()
        waitFor("深空回声")
        // The first vod/list request after tapping the chip must carry tid=1 and class=科幻; the
        // body is the failure message.
        val first = bodies("/vod-app/vod/list")[before]
        assertTrue(first, "tid=1" in first && "class=科幻" in first)
        // 铁拳行动 is not in this class, so it must be absent until the 动作 chip is chosen.
        assertEquals(0, rule.onAllNodesWithText("铁拳行动").fetchSemanticsNodes().size)

        clickShown("动作") // another class chip of the same category
        waitFor("铁拳行动")
        assertEquals(0, rule.onAllNodesWithText("深空回声").fetchSemanticsNodes().size)
        clickShown("铁拳行动")
        waitVodOpened(2)
    }

    @Test
    fun historyIconListsStoredHistory() {
        home()
        // Saved through the activity-scoped ViewHistoryViewModel, so the history page has an entry
        // without playing anything.
        ViewModelProvider(rule.activity)[ViewHistoryViewModel::class.java].updateOrSaveToHistory(
            VodViewHistoryEntity(vodId = "5", vodName = "长安夜话", positionMs = 65_000L)
        )
        rule.onNodeWithContentDescription("历史").performClick()
        waitHomeGone()
        waitFor("观看历史")
        waitFor("长安夜话")
        // 65_000 ms is expected to be shown as 1:05.
        waitFor("1:05")
        clickShown("长安夜话")
        waitVodOpened(5)
    }

    @Test
    fun failedLibraryLoadRetries() {
        val real = HiltRequestModule.authApiService()
        var fail = true
        // Delegation forwards every other call to the real service. Only getTagVideoList fails,
        // and only while fail is true, which is why the filters still load.
        val flaky = object : ApiService by real {
            override suspend fun getTagVideoList(body: Map<String, String>) =
                if (fail) throw IOException("网络错误") else real.getTagVideoList(body)
        }
        // remember keeps one VodLibraryViewModel across recompositions of this content.
        rule.activity.setContent { Nb_mobileTheme { VodLibraryScreen(vm = remember { VodLibraryViewModel(flaky) }) } }
        waitFor("网络错误")
        waitFor("分类") // the filters still load
        fail = false
        // fail is already false, so the retried load reaches the stub and the error text must go
        // away.
        rule.onNodeWithText("重试").performClick()
        waitFor("深空回声") // newest first
        assertEquals(0, rule.onAllNodesWithText("网络错误").fetchSemanticsNodes().size)
    }

    @Test
    fun pagedListEndsAtTheServersLastPage() = runBlocking {
        val source = VodLibraryPagingSource(HiltRequestModule.authApiService(), SearchVodRequest(limit = 5))
        // A refresh with a null key and a load size of 5 gets page 1: 5 vods, with nextKey 2.
        val first = source.load(PagingSource.LoadParams.Refresh(null, 5, false)) as PagingSource.LoadResult.Page<Int, VodBean>
        assertEquals(5, first.data.size)
        assertEquals(2, first.nextKey)
        // Appending key 3 with 12 vods in pages of 5 leaves 12 - 10 = 2 vods. With no page 4,
        // nextKey is null and prevKey is 2.
        val last = source.load(PagingSource.LoadParams.Append(3, 5, false)) as PagingSource.LoadResult.Page<Int, VodBean>
        assertEquals(2, last.data.size) // 12 vods in pages of 5
        assertNull(last.nextKey)
        assertEquals(2, last.prevKey)
    }
}
