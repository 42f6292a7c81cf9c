/*
 * Feeds a small danmaku XML document to BiliDanmakuParser and CustomBiliDanmakuParser. It checks
 * the fields each parser reads from a d element's p attribute, the order of the results, and what
 * survives malformed input. Both parsers read the same xml string, whose fourth entry has a
 * non-numeric first field and must be dropped. StableTimer is tested separately with plain update
 * calls.
 */
package com.symetor.danmaku

import com.symetor.extension.BiliDanmakuParser
import com.symetor.extension.CustomBiliDanmakuParser
import com.symetor.extension.StableTimer
import java.io.InputStream
import master.flame.danmaku.danmaku.model.BaseDanmaku
import master.flame.danmaku.danmaku.parser.IDataSource
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BiliDanmakuParserTest {
    /**
     * The first four p fields are the ones asserted here: time in seconds, mode, text size and
     * colour as a decimal RGB number.
     */
    private val xml = """<?xml version="1.0" encoding="UTF-8"?>
        <i><chatserver>chat.example</chatserver>
        <d p="12.5,1,25,16777215,1600000000,0,abc,1">第一条</d>
        <d p="3.0,5,18,16711680,1600000000,0,abc,2">顶部红色</d>
        <d p="7.25,4,36,0,1600000000,0,abc,3">底部 &amp; 黑色</d>
        <d p="oops,1,25,16777215">坏的</d>
        <d p="1,6,25,255,1,0,a,4">逆向</d>
        </i>"""

    @Test
    fun parsesEachWellFormedEntryAndSkipsTheMalformedOne() {
        val list = BiliDanmakuParser.parse(xml.byteInputStream())
        assertEquals(listOf("第一条", "顶部红色", "底部 & 黑色", "逆向"), list.map { it.text.toString() })
        // Time is seconds times 1000: 12.5 gives 12500, 3.0 gives 3000, 7.25 gives 7250 and 1
        // gives 1000.
        assertEquals(listOf(12500L, 3000L, 7250L, 1000L), list.map { it.time })
        // Modes 1, 5, 4 and 6 are expected to map to scroll right-to-left, fixed top, fixed bottom
        // and scroll left-to-right.
        assertEquals(
            listOf(BaseDanmaku.TYPE_SCROLL_RL, BaseDanmaku.TYPE_FIX_TOP, BaseDanmaku.TYPE_FIX_BOTTOM, BaseDanmaku.TYPE_SCROLL_LR),
            list.map { it.type }
        )
        assertEquals(listOf(25f, 18f, 36f, 25f), list.map { it.textSize })
        // Full alpha is added to the decimal RGB value: 16777215 becomes 0xFFFFFFFF, 16711680
        // becomes 0xFFFF0000, 0 becomes 0xFF000000 and 255 becomes 0xFF0000FF.
        assertEquals(listOf(0xFFFFFFFF, 0xFFFF0000, 0xFF000000, 0xFF0000FF).map { it.toInt() }, list.map { it.textColor })
        // A black danmaku gets a white shadow, the others a black one.
        assertEquals(0xFFFFFFFF.toInt(), list[2].textShadowColor)
        assertEquals(0xFF000000.toInt(), list[0].textShadowColor)
    }

    @Test
    fun customParserGivesTheDanmakusInTimeOrder() {
        val parser = CustomBiliDanmakuParser().apply {
            load(object : IDataSource<InputStream> {
                override fun data(): InputStream = xml.byteInputStream()
                override fun release() {}
            })
        }
        val items = parser.danmakus.collection.map { it.text.toString() }
        // The entries are sorted by time (1000, 3000, 7250, 12500), not kept in document order.
        assertEquals(listOf("逆向", "顶部红色", "底部 & 黑色", "第一条"), items)
    }

    @Test
    fun brokenDocumentKeepsTheEntriesBeforeTheBreak() {
        // The third element is cut off inside its attribute, and the two entries already parsed
        // are expected to be returned.
        val list = BiliDanmakuParser.parse("""<i><d p="1,1,25,0">a</d><d p="2,1,25,0">b</d><d p="3,1""".byteInputStream())
        assertEquals(listOf("a", "b"), list.map { it.text.toString() })
    }

    @Test
    fun stableTimerIgnoresJitterButTakesASeekBack() {
        val timer = StableTimer()
        timer.update(10_000)
        // A 100 ms step backwards is ignored as jitter, but a jump back of 8 seconds to 2_000 is
        // taken as a seek.
        timer.update(9_900)
        assertEquals(10_000L, timer.currMillisecond)
        timer.update(2_000)
        assertEquals(2_000L, timer.currMillisecond)
    }
}
