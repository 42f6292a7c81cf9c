/*
 * Tests VodDetailViewModel against StubApiServer with real stores built on one JsonPrefs, a
 * PlaybackGate and a NavigationBus. The ApiService comes from a plain OkHttp builder. The view
 * model is opened through a SavedStateHandle whose query names the vod id. It then loads the
 * detail and picks a source and episode. It asks for the play URL only once the gate allows
 * playback, and loads related videos.
 */
package com.symetor.vod

import android.app.Application
import android.os.Looper
import androidx.lifecycle.SavedStateHandle
import com.symetor.agent.HiltRequestModule
import com.symetor.agent.NavigationEvent
import com.symetor.persist.FavorStore
import com.symetor.persist.HistoryStore
import com.symetor.persist.JsonPrefs
import com.symetor.persist.VodViewHistoryEntity
import com.symetor.rpc.ApiService
import com.symetor.stub.StubApiServer
import com.symetor.ui.vm.NavigationBus
import com.symetor.ui.vm.PlaybackGate
import com.symetor.ui.vm.VodDetailViewModel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Runs the main looper until [read] gives a value (the view model's calls resume there). */
internal fun <T> awaitMain(timeoutMs: Long = 15_000, read: () -> T?): T {
    // Each round drains queued main-looper work, tries read, then sleeps 20 ms so network threads
    // can answer.
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        read()?.let { return it }
        Thread.sleep(20)
    }
    // A read that stays null until the deadline fails the test.
    throw AssertionError("timed out")
}

/** The vod page's view model against the stub server: detail, choices, play URL, related, history, favourite, gate. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class VodDetailViewModelTest {
    /**
     * All stores share one JsonPrefs, so a favourite written by one view model is seen by the next
     * one opened.
     */
    private val prefs = JsonPrefs(RuntimeEnvironment.getApplication())
    private val history = HistoryStore(prefs)
    private val favors = FavorStore(prefs)
    private val gate = PlaybackGate(prefs)
    private val bus = NavigationBus()
    private lateinit var api: ApiService

    @Before
    fun setUp() {
        ApiService.BASE_URL = StubApiServer.start()
        api = HiltRequestModule.apiService(HiltRequestModule.okHttpClientBuilder().build())
    }

    /**
     * $$ escapes the dollar sign, so open(5) passes the query id$5.
     */
    private fun open(id: Int) = VodDetailViewModel(SavedStateHandle(mapOf("query" to "id\$$id")), api, history, favors, gate, bus)

    /**
     * Polls until the play URL ends with the given suffix, then returns that state.
     */
    private fun VodDetailViewModel.awaitUrl(end: String) = awaitMain { uiState.value.takeIf { it.url?.endsWith(end) == true } }

    @Test
    fun opensDetailWithSourcesEpisodesPlayUrlAndRelated() {
        // Allowing playback first keeps the reward dialog from holding back the play URL.
        gate.allow()
        val vm = open(5)
        // With no history, source hd and episode 1 are chosen.
        val s = vm.awaitUrl("media/5/hd/1.wav")
        assertEquals("长安夜话", s.currentVod?.vodName)
        assertEquals(listOf("hd", "fast"), s.currentVod?.vodSources?.map { it.sourceCode })
        assertEquals(6, s.activeSource?.vodPlayList?.urls?.size)
        assertEquals(1, s.activeNid)
        assertEquals("第1集", s.currentEntry?.name)
        assertTrue(s.currentEntry?.barrage!!.endsWith("danmaku/5/hd/1.xml"))
        assertTrue(s.urlFetchedAt > 0)
        val related = awaitMain { vm.relatedList.value.ifEmpty { null } }
        // The related list leaves out the vod that is open.
        assertTrue(related.none { it.id == 5 })
    }

    @Test
    fun sourceEpisodeAndPlayNext() {
        gate.allow()
        val vm = open(5)
        vm.awaitUrl("5/hd/1.wav")
        // Switching source reloads the URL for the same episode, nid 1.
        vm.onSource("fast")
        vm.awaitUrl("5/fast/1.wav")
        assertTrue(vm.playNext())
        assertEquals(2, vm.awaitUrl("5/fast/2.wav").activeNid)
        // The page sets the episode in place, then asks for its URL.
        vm.uiState.value.activeNid = 6
        // loadPlayUrl reads activeNid from the current state, so the episode set just above is the
        // one fetched.
        vm.loadPlayUrl()
        vm.awaitUrl("5/fast/6.wav")
        // Episode 6 is the last of six, so playNext returns false.
        assertFalse(vm.playNext())
    }

    @Test
    fun resumesTheSavedEpisodeAndPosition() {
        gate.allow()
        // A saved entry for vod 6 picks source fast, episode 3 and 42000 ms instead of the
        // defaults.
        history.save(VodViewHistoryEntity(vodId = "6", currSourceid = "fast", currEpisodeNid = 3, positionMs = 42_000))
        val vm = open(6)
        val s = vm.awaitUrl("media/6/fast/3.wav")
        assertEquals(42_000L, s.historyPosition)
        assertEquals(Triple<Any?, Long, Long>("6", 42_000, 42_000), vm.currentPlayKey())
        // Recording the position writes the history entry at once, together with the episode and
        // its label.
        vm.recordHistoryPlaybackPosition(50_000)
        val saved = history.find("6")!!
        assertEquals(50_000L, saved.positionMs)
        assertEquals(3, saved.currEpisodeNid)
        assertEquals("第3集", saved.nidLabel)
        // A new episode starts from its beginning.
        vm.playNext()
        assertEquals(0L, vm.awaitUrl("6/fast/4.wav").historyPosition)
    }

    @Test
    fun favouriteToggleIsKept() {
        gate.allow()
        val vm = open(1)
        val vod = awaitMain { vm.uiState.value.currentVod }
        assertFalse(vod.isFavor)
        // toggleFavor updates the state at once and stores the favourite, so a second view model
        // opens with isFavor true.
        vm.toggleFavor(vod)
        assertTrue(vm.uiState.value.currentVod!!.isFavor)
        val again = open(1)
        assertTrue(awaitMain { again.uiState.value.currentVod }.isFavor)
        // Toggling again removes the favourite from the store.
        vm.toggleFavor(vm.uiState.value.currentVod!!)
        assertFalse(favors.isFavor("1"))
    }

    @Test
    fun lockedPlaybackAsksForTheRewardThenLoads() {
        // Without gate.allow, loading the detail emits RewardDialog on the bus and leaves url
        // null.
        val vm = open(2)
        awaitMain { vm.uiState.value.currentVod }
        assertEquals(NavigationEvent.RewardDialog, runBlocking { bus.navEvents.first() })
        assertNull(vm.uiState.value.url)
        // Allowing afterwards lets the same view model go on to fetch the URL without being
        // reopened.
        gate.allow()
        vm.awaitUrl("media/2/hd/1.wav")
    }

    @Test
    fun unknownVodReportsAnError() {
        val vm = open(999)
        // An id the server does not know gives a non-blank error message and no current vod.
        assertTrue(awaitMain { vm.errorMsg.value }.isNotBlank())
        assertNull(vm.uiState.value.currentVod)
    }
}
