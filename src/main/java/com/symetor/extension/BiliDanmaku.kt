package com.symetor.extension

import android.util.Xml
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import master.flame.danmaku.danmaku.model.BaseDanmaku
import master.flame.danmaku.danmaku.model.DanmakuTimer
import master.flame.danmaku.danmaku.model.IDanmakus
import master.flame.danmaku.danmaku.model.android.DanmakuFactory
import master.flame.danmaku.danmaku.model.android.Danmakus
import master.flame.danmaku.danmaku.parser.BaseDanmakuParser
import org.xmlpull.v1.XmlPullParser
import java.io.InputStream

/**
 * A danmaku clock fed with the player's position: a step back smaller than [jitterMs] (position
 * reports wobbling) is ignored; a larger one is a seek and is taken.
 */
class StableTimer(private val jitterMs: Long = 300L) : DanmakuTimer() {
    override fun update(curr: Long): Long =
        if (curr < currMillisecond && currMillisecond - curr < jitterMs) 0L else super.update(curr)
}

/** The Bilibili XML danmaku format: one `<d p="time,type,size,colour,…">text</d>` per danmaku. */
object BiliDanmakuParser {
    /**
     * The danmakus in document order. An entry whose `p` lacks a number where one is due, or whose
     * type is not drawn, is skipped; a document broken midway yields the entries before the break.
     */
    fun parse(input: InputStream): List<BaseDanmaku> {
        val result = ArrayList<BaseDanmaku>()
        val xml = Xml.newPullParser()
        runCatching {
            xml.setInput(input, null)
            var event = xml.eventType
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG && xml.name == "d") {
                    val p = xml.getAttributeValue(null, "p")
                    val text = xml.nextText()
                    toDanmaku(p, text)?.let(result::add)
                }
                event = xml.next()
            }
        }.onFailure { println("弹幕XML解析中断: ${it.message}") }
        return result
    }

    private fun toDanmaku(p: String?, text: String): BaseDanmaku? {
        val fields = p?.split(',') ?: return null
        if (fields.size < 4 || text.isEmpty()) return null
        val seconds = fields[0].trim().toFloatOrNull() ?: return null
        val mode = fields[1].trim().toIntOrNull() ?: return null
        val size = fields[2].trim().toFloatOrNull() ?: return null
        val colour = fields[3].trim().toLongOrNull() ?: return null
        // Modes 1-3 are all right-to-left scrolling.
        val type = if (mode in 1..3) BaseDanmaku.TYPE_SCROLL_RL else mode
        val colourArgb = (colour.toInt() and 0xFFFFFF) or 0xFF000000.toInt()
        return DanmakuFactory.create().createDanmaku(type)?.apply {
            setTime((seconds * 1000).toLong())
            this.text = text
            textSize = size
            textColor = colourArgb
            textShadowColor = if (colourArgb == 0xFF000000.toInt()) 0xFFFFFFFF.toInt() else 0xFF000000.toInt()
        }
    }
}

/** A parser of the XML danmaku format over the InputStream its data source gives. */
class BiliDanmukuParser : BaseDanmakuParser() {
    override fun parse(): IDanmakus {
        val input = mDataSource?.data() as? InputStream ?: return Danmakus()
        return Danmakus().apply { input.use { BiliDanmakuParser.parse(it) }.forEach { addItem(it) } }
    }
}

typealias CustomBiliDanmakuParser = BiliDanmukuParser

/**
 * Fetches and reads the danmaku XML at [url] once per url, off the main thread, then hands the
 * parser (null when the url is blank or the fetch failed) to [onLoaded].
 */
@Composable
fun LoadDanmakuOnce(url: String, onLoaded: (BaseDanmakuParser?) -> Unit) {
    val callback by rememberUpdatedState(onLoaded)
    LaunchedEffect(url) {
        val parser = if (url.isBlank()) null else withContext(Dispatchers.IO) { getBiliParser(url) }
        callback(parser)
    }
}
