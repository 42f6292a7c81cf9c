/*
 * Composes DanmakuLayer pointed at a MockWebServer URL and inspects the DanmakuTextureView it adds
 * to the view tree. The test checks the parsed entries, that visibility and pausing follow
 * enabled, and that the view's config follows font size, area and opacity. It also checks that the
 * URL is fetched only once. The inputs are mutableStateOf values read inside setContent, so
 * changing them recomposes the same layer and view instead of creating new ones.
 */
package com.symetor.danmaku

import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.test.junit4.createComposeRule
import com.symetor.ui.clips.DanmakuLayer
import com.symetor.ui.vm.SinglePlayerManagerViewModel.DanmakuFontSize
import master.flame.danmaku.danmaku.model.BaseDanmaku
import master.flame.danmaku.ui.widget.DanmakuTextureView
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DanmakuLayerTest {
    @get:Rule
    val rule = createComposeRule()
    /**
     * Serves the single queued response, and tearDown shuts it down after the test.
     */
    private val server = MockWebServer()

    @After
    fun tearDown() = server.shutdown()

    /**
     * Depth-first search from the compose root view that returns the first DanmakuTextureView, or
     * null while none is attached yet, so waitUntil can poll it.
     */
    private fun find(v: View): DanmakuTextureView? = when (v) {
        is DanmakuTextureView -> v
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
        else -> null
    }

    @Test
    fun loadsTheBarrageUrlOnceAndFollowsToggleAndSettings() {
        server.enqueue(MockResponse().setBody(
            """<i><d p="1.5,1,25,16777215,0,0,a,1">一</d><d p="x,1,25,0">坏</d><d p="4,5,25,255,0,0,a,2">二</d></i>"""
        ))
        val url = server.url("/barrage/7.xml").toString()
        var enabled by mutableStateOf(true)
        var fontSize by mutableStateOf(DanmakuFontSize.MEDIUM)
        var area by mutableStateOf(0.6f)
        var opacity by mutableStateOf(1f)
        lateinit var root: View
        rule.setContent {
            root = LocalView.current
            DanmakuLayer(
                modifier = Modifier.fillMaxSize(), barrageUrl = url, enabled = enabled,
                currentPositionMs = 0L, isPlaying = true, fontSize = fontSize,
                areaPercent = area, opacityPercent = opacity
            )
        }
        // Being prepared means the response was downloaded and parsed; the wait is bounded at 10
        // s.
        rule.waitUntil(10_000) { find(root)?.isPrepared == true }
        val view = find(root)!!
        // Keyed by text: "一" at 1.5 s becomes 1500 ms and "二" at 4 s becomes 4000 ms, while "坏"
        // has a non-numeric time and must be absent.
        val given = view.danmakus.collection.associate { it.text.toString() to it.time }
        assertEquals(1500L, given["一"])
        assertEquals(4000L, given["二"])
        assertFalse(given.containsKey("坏"))
        assertTrue(view.isStarted)
        // At areaPercent 0.6 the scrolling type is expected to get 22 lines; after area is set to
        // 1f further down, it is expected to get 32.
        assertEquals(22, view.config.maximumLines[BaseDanmaku.TYPE_SCROLL_RL])

        // Disabling is expected to hide and pause the same view rather than remove it, so the view
        // found earlier is checked again after re-enabling.
        enabled = false
        rule.waitForIdle()
        assertEquals(View.INVISIBLE, view.visibility)
        assertTrue(view.isPaused)

        fontSize = DanmakuFontSize.LARGE
        area = 1f
        opacity = 0.5f
        enabled = true
        rule.waitForIdle()
        // LARGE font size is expected to scale text by 1.25, and opacity 0.5 to become a
        // transparency of 0.5.
        assertEquals(1.25f, view.config.scaleTextSize, 0f)
        assertEquals(0.5f, view.config.danmakuTransparency, 0f)
        assertEquals(32, view.config.maximumLines[BaseDanmaku.TYPE_SCROLL_RL])
        assertEquals(View.VISIBLE, view.visibility)
        assertFalse(view.isPaused)
        // Still one request after every change, so neither the toggle nor the settings trigger a
        // new download.
        assertEquals(1, server.requestCount)
    }
}
