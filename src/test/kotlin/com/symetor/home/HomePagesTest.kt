/*
 * Runs MainActivity against StubApiServer and checks the home tabs, page 0, a category page and
 * the vod library tab. appStartShowsTabsAndPage0 uses the activity as launched. The other tests
 * replace its content through showHome with RecommendScreenPageView alone and collect Navigate
 * events into routes instead of following them. Taps go through shownIndex, because the pager
 * keeps neighbouring pages composed off screen with the same texts.
 */
package com.symetor.home

import androidx.activity.compose.setContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.ExperimentalSharedTransitionApi
import androidx.compose.animation.SharedTransitionLayout
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import com.symetor.MainActivity
import com.symetor.agent.NavigationEvent
import com.symetor.config.Route
import com.symetor.rpc.ApiService
import com.symetor.stub.StubApiServer
import com.symetor.ui.pages.RecommendScreenPageView
import com.symetor.ui.theme.Nb_mobileTheme
import com.symetor.ui.vm.GlobalViewModel
import com.symetor.ui.vm.TypedPagesScreenViewModel
import kotlinx.coroutines.flow.filterIsInstance
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Home against the stub server: the tabs, page 0, a category page, the vod library tab, and the routes taps open. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1000dp")
class HomePagesTest {
    /**
     * Runs when the test instance is built, before the rule launches MainActivity, so the API uses
     * the stub's address from the first request on.
     */
    init {
        ApiService.BASE_URL = StubApiServer.start()
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Route strings from Navigate events in arrival order; the tests compare last() or
     * takeLast(3).
     */
    private val routes = mutableListOf<String>()

    /** The home screen alone, its navigation events collected instead of followed. */
    @OptIn(ExperimentalSharedTransitionApi::class)
    private fun showHome() {
        rule.activity.setContent {
            Nb_mobileTheme {
                val global: GlobalViewModel = hiltViewModel()
                val pages: TypedPagesScreenViewModel = hiltViewModel()
                // LaunchedEffect(Unit) starts once: it asks for the type list, then stays
                // suspended collecting Navigate events and casting each nav value to String.
                LaunchedEffect(Unit) {
                    pages.refreshTypeList()
                    global.navigationBus.navEvents.filterIsInstance<NavigationEvent.Navigate>()
                        .collect { routes += it.nav.value as String }
                }
                SharedTransitionLayout {
                    // AnimatedVisibility(true) supplies the animated visibility scope that the
                    // page takes alongside the shared transition scope.
                    AnimatedVisibility(true) { RecommendScreenPageView(this@SharedTransitionLayout, this) }
                }
            }
        }
        // The library tab's label is used as the sign that the tab list has arrived.
        waitFor("片库")
    }

    private fun waitFor(text: String, substring: Boolean = false) = rule.waitUntil(15_000) {
        rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    /** The first node with [text] on screen (the pager keeps its neighbour pages composed off screen). */
    private fun shownIndex(text: String): Int {
        // A node counts as shown when it has a non-zero width and lies fully within the root's
        // width; -1 means none is on screen yet.
        val width = rule.onRoot().fetchSemanticsNode().size.width
        return rule.onAllNodesWithText(text).fetchSemanticsNodes()
            .indexOfFirst { b -> b.boundsInRoot.let { it.width > 0f && it.left >= 0f && it.right <= width } }
    }

    private fun clickShown(text: String) {
        rule.waitUntil(15_000) { shownIndex(text) >= 0 }
        // shownIndex is evaluated again after the wait, and that index refers to the same
        // onAllNodesWithText ordering.
        rule.onAllNodesWithText(text)[shownIndex(text)].performClick()
        rule.waitForIdle()
    }

    /**
     * Picks the vertical scroller that contains shownText, leaving aside horizontal rows that also
     * offer a scroll action, and scrolls until text is composed.
     */
    private fun scrollGridTo(text: String, shownText: String) {
        rule.onNode(
            hasScrollToNodeAction() and hasAnyDescendant(hasText(shownText)) and
                SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange)
        ).performScrollToNode(hasText(text))
    }

    @Test
    fun appStartShowsTabsAndPage0() {
        waitFor("热播电影")
        listOf("推荐", "电影", "电视剧", "动漫", "片库").forEach { waitFor(it) }
        waitFor(" 1/4") // the banner's page indicator: 4 vods in the stub's home banner
        waitFor("热播剧集")
        // 电视剧 among page 0's category chips opens the vod library with that category selected.
        rule.onNode(hasText("电视剧") and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)).performClick()
        // Done once home's "我的" is gone and a selected node with that category label exists.
        rule.waitUntil(15_000) {
            rule.onAllNodesWithText("我的").fetchSemanticsNodes().isEmpty() &&
                rule.onAllNodes(hasText("电视剧") and isSelected()).fetchSemanticsNodes().isNotEmpty()
        }
        waitFor("都市微光")
        // A vod shown on page 0 must not appear in the library filtered to this category.
        assertEquals(0, rule.onAllNodesWithText("星海漫游").fetchSemanticsNodes().size)
    }

    @Test
    fun page0OpensVodTopicAndTopBarRoutes() {
        showHome()
        waitFor("热播电影")
        waitFor("星海漫游") // banner title of its first page, and a section vod
        clickShown("铁拳行动")
        // Tapping vod 2's card emits Route.Vod with id 2 and no other arguments.
        assertEquals(Route.Vod.withMapArgs(mapOf("id" to 2)), routes.last())

        // the topics arrive after the sections: scroll once they are there
        rule.waitUntil(20_000) { runCatching { scrollGridTo("星际科幻精选", "热播电影") }.isSuccess }
        clickShown("星际科幻精选")
        assertEquals(Route.Topic.withMapArgs(mapOf("rankId" to 301, "rankName" to "星际科幻精选")), routes.last())

        clickShown("搜索")
        rule.onNodeWithContentDescription("历史").performClick()
        rule.onNodeWithContentDescription("下载").performClick()
        rule.waitForIdle()
        // Search is a text node found on screen, while history and download are icons matched by
        // content description, giving the last three routes in tap order.
        assertEquals(listOf(Route.Search(), Route.History(), Route.Download()), routes.takeLast(3))
    }

    @Test
    fun categoryPageShowsBannerClassesAndSections() {
        showHome()
        clickShown("电影")
        waitFor("电影推荐")
        waitFor(" 1/3") // the category banner: its 3 most watched vods
        clickShown("科幻") // the class row comes before the class sections
        // A class chip carries the category's tid 1 together with the class name.
        assertEquals(Route.VodLibrary.withMapArgs(mapOf("tid" to 1, "class" to "科幻")), routes.last())
        clickShown("笑料百出")
        // A vod opened from a category page also carries the category's tid.
        assertEquals(Route.Vod.withMapArgs(mapOf("id" to 3, "tid" to 1)), routes.last())
    }

    @Test
    fun libraryTabShowsVodLibrary() {
        showHome()
        clickShown("片库")
        rule.waitUntil(15_000) { shownIndex("森林小屋") >= 0 } // a vod of the library's unfiltered list
        // Bodies are cloned so reading them leaves the recorded buffers intact. No typePage
        // request may ask for tid 1000, the library tab's id.
        val typePages = StubApiServer.requests.filter { it.path.orEmpty().contains("typePage") }
        assertTrue(typePages.none { it.body.clone().readUtf8().contains("tid=1000") })
    }
}
