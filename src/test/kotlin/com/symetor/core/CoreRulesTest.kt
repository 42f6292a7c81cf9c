/*
 * Checks rules shared across the app. Route arguments packed with withMapArgs must come back
 * intact through argsToMap on a NavHost built like the app's, and must decode into VodSection with
 * kson. The file also covers truth picking among candidates, HistoryStore keeping one entry per
 * vod, and NetworkMonitor following Robolectric's ConnectivityManager shadow. The navigation test
 * navigates inside runOnIdle and waits for idle before reading the current back stack entry's
 * "query" argument.
 */
package com.symetor.core

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import androidx.test.core.app.ApplicationProvider
import com.symetor.config.Route
import com.symetor.config.argsToMap
import com.symetor.config.kson
import com.symetor.extension.NetworkMonitor
import com.symetor.data.vmodel.VodSection
import com.symetor.persist.HistoryStore
import com.symetor.persist.JsonPrefs
import com.symetor.persist.VodViewHistoryEntity
import com.symetor.utils.truth
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CoreRulesTest {
    @get:Rule
    val compose = createComposeRule()

    /** Registers routes the way AppLayout does and returns the controller. */
    private fun host(): NavHostController {
        // Only assigned once setContent composes; the waitForIdle before the return guarantees it
        // is set.
        lateinit var nav: NavHostController
        compose.setContent {
            nav = rememberNavController()
            NavHost(nav, startDestination = Route.Home()) {
                composable(Route.Home()) {}
                composable(Route.History()) {}
                // Topic takes an optional "query" argument. Its default is what argsToMap reads
                // back after navigating without arguments, which the test expects to be {randId:
                // "-1"}.
                composable(
                    Route.Topic() + "?query={query}",
                    arguments = listOf(navArgument("query") { nullable = true; defaultValue = "randId\$-1" }),
                ) {}
            }
        }
        compose.waitForIdle()
        return nav
    }

    /**
     * Gives an empty string when there is no entry or no argument, and argsToMap turns that into
     * an empty map, as checked at the end of the test.
     */
    private fun NavHostController.query() = currentBackStackEntry?.arguments?.getString("query") ?: ""

    @Test
    fun routeArgsSurviveNavigationAndDecodeWithKson() {
        val nav = host()
        // Mixes &, $, =, /, ?, a comma and non-ASCII text, all characters a query string could
        // misread; the name must come back unchanged.
        val name = "A&B \$x=1/?,中文"
        // The null "tid" is expected to be dropped, so only rankId and rankName reach the map,
        // with 7 read back as the string "7".
        compose.runOnIdle { nav.navigate(Route.Topic.withMapArgs(mutableMapOf("rankId" to 7, "rankName" to name, "tid" to null))) }
        compose.waitForIdle()
        val args = argsToMap(nav.query())
        assertEquals(mapOf("rankId" to "7", "rankName" to name), args)
        // As VodSectionComposable reads it.
        val section = kson.decodeFromString<VodSection>(Json.encodeToString(args))
        assertEquals(7, section.rankId)
        assertEquals(name, section.rankName)

        // No query: AppLayout's default is read back in the same shape.
        compose.runOnIdle { nav.navigate(Route.Topic()) }
        compose.waitForIdle()
        assertEquals(mapOf("randId" to "-1"), argsToMap(nav.query()))

        // An empty map gives the bare name, which routes registered without a query accept.
        assertEquals(Route.History(), Route.History.withMapArgs(mutableMapOf()))
        compose.runOnIdle { nav.navigate(Route.History.withMapArgs(mutableMapOf())) }
        compose.waitForIdle()
        assertEquals(Route.History(), nav.currentDestination?.route)
        assertEquals(emptyMap<String, String>(), argsToMap(""))
    }

    @Test
    fun truthTakesFirstNonNullPassingCandidateElseFallback() {
        // null is skipped, "" fails isNotEmpty, and "b" passes first, so "c" is never returned.
        assertEquals("b", truth(arrayOf(null, "", "b", "c"), "x") { it.isNotEmpty() })
        // null is skipped and " " fails isNotBlank, so the fallback "x" is returned; an empty
        // array returns the fallback without testing anything.
        assertEquals("x", truth(arrayOf<String?>(null, " "), "x") { it.isNotBlank() })
        assertEquals("x", truth(emptyArray<String?>(), "x") { true })
    }

    @Test
    fun historyKeepsOneEntryPerVodNewestFirst() {
        val store = HistoryStore(JsonPrefs(ApplicationProvider.getApplicationContext()))
        // Saving vod "1" again replaces its entry and moves it ahead of "2", and the entry with a
        // null vodId is not kept, so the list is ["1"→30, "2"→20].
        store.save(VodViewHistoryEntity(vodId = "1", positionMs = 10))
        store.save(VodViewHistoryEntity(vodId = "2", positionMs = 20))
        store.save(VodViewHistoryEntity(vodId = "1", positionMs = 30))
        store.save(VodViewHistoryEntity(vodId = null, positionMs = 40))
        assertEquals(listOf("1" to 30L, "2" to 20L), store.items.value!!.map { it.vodId to it.positionMs })
        // A new store over the same prefs reads what was written.
        val again = HistoryStore(JsonPrefs(ApplicationProvider.getApplicationContext()))
        assertEquals(30L, again.find("1")?.positionMs)
    }

    @Test
    fun networkMonitorFollowsTheDefaultNetwork() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        // Robolectric reports an active network by default. Clearing the active network info makes
        // a freshly built monitor report false.
        assertEquals(true, NetworkMonitor(context).isConnected().value)
        shadowOf(context.getSystemService(android.net.ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        assertEquals(false, NetworkMonitor(context).isConnected().value)
    }
}
