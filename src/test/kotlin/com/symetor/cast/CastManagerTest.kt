/*
 * Tests CastManager against a local CastRenderer, which records each action it receives with its
 * arguments in `calls`. `pickRenderer` points discovery at that renderer, searches, and selects
 * the one device found. The tests then check the order and content of what is sent and the
 * resulting `castState`, and `tearDown` stops the renderer after every test.
 */
package com.symetor.cast

import com.symetor.stub.CastRenderer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class CastManagerTest {
    private val renderer = CastRenderer()
    private val cast = CastManager()

    @After
    fun tearDown() = renderer.stop()

    private suspend fun pickRenderer() {
        // `searchAddress` is set on the class, not the instance, and must be set before
        // `search()`.
        CastManager.searchAddress = renderer.start()
        cast.search()
        // `single()` fails the test if discovery found no device or more than one.
        cast.select(cast.devices.value.single())
    }

    @Test
    fun castsUrlAndPositionThenStops() = runBlocking {
        pickRenderer()
        assertEquals("Stub Renderer", cast.devices.value.single().name)
        assertTrue(cast.cast("http://localhost/ep1.mp4", "Ep <1>", 65_000))
        assertEquals(listOf("SetAVTransportURI", "Play", "Seek"), renderer.calls.map { it.first })
        assertEquals("http://localhost/ep1.mp4", renderer.calls[0].second["CurrentURI"])
        assertTrue(renderer.calls[0].second["CurrentURIMetaData"]!!.contains("Ep &lt;1&gt;"))
        // 65_000 ms is 65 s, that is 1 min 5 s, which is sent as "00:01:05".
        assertEquals("00:01:05", renderer.calls[2].second["Target"])
        assertEquals(CastState(cast.devices.value.single().id, casting = true, lastUrl = "http://localhost/ep1.mp4"), cast.castState.value)

        cast.stop()
        assertEquals("Stop", renderer.calls.last().first)
        assertFalse(cast.castState.value.casting)
    }

    @Test
    fun rendererThatDoesNotAnswerLeavesNotCasting() = runBlocking {
        pickRenderer()
        // The renderer stops after it was selected, so the cast request gets no answer;
        // `connecting` must also end false.
        renderer.stop()
        assertFalse(cast.cast("http://localhost/ep1.mp4", "Ep 1", 0))
        assertFalse(cast.castState.value.casting)
        assertFalse(cast.castState.value.connecting)
    }

    @Test
    fun nothingIsSentWithoutAChosenRenderer() = runBlocking {
        CastManager.searchAddress = renderer.start()
        cast.search()
        // A device was found but never selected, so `cast` returns false before anything is sent.
        assertFalse(cast.cast("http://localhost/ep1.mp4", "Ep 1", 0))
        assertTrue(renderer.calls.isEmpty())
    }
}
