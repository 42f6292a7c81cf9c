/*
 * Downloads danmaku data from a URL and turns it into DanmakuFlameMaster parsers or item lists.
 * Each loader reads the whole response into memory, logs a count, then parses it in one of three
 * ways. A JSON "danmuku" array goes through the library's AcFun-format loader, and the raw bytes
 * go either to BiliDanmakuParser for a list or to CustomBiliDanmakuParser through a data source.
 * Each loader prints the stack trace on failure and returns null instead of throwing.
 */
package com.symetor.extension

import com.symetor.config.kson
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import master.flame.danmaku.danmaku.loader.android.DanmakuLoaderFactory
import master.flame.danmaku.danmaku.model.BaseDanmaku
import master.flame.danmaku.danmaku.model.IDanmakus
import master.flame.danmaku.danmaku.model.android.DanmakuContext
import master.flame.danmaku.danmaku.model.android.Danmakus
import master.flame.danmaku.danmaku.parser.BaseDanmakuParser
import master.flame.danmaku.danmaku.parser.IDataSource
import java.io.InputStream
import java.net.URL

val danmakuTimer = StableTimer()
private fun createParser(): BaseDanmakuParser {

    return object : BaseDanmakuParser() {
        override fun parse(): IDanmakus {
            return Danmakus()
        }
    }
}

fun getBiliParserV1(url: String): BaseDanmakuParser? {
    return runCatching {
        val rawData = URL(url).openStream().use { it.readBytes() }
        val rawText = String(rawData, Charsets.UTF_8)
        // 解析JSON并提取danmuku数组
        val jsonObject = kson.parseToJsonElement(rawText).jsonObject
        // A missing key gives null here, which the nullable serializer below encodes as the JSON
        // text null.
        val danmukuArray = jsonObject["danmuku"]?.jsonArray
        // 日志输出实际弹幕数量
        println("弹幕解析完成: d-count=${danmukuArray?.size}")

        // 使用kotlinx.serialization将danmuku数组转换为JSON字符串
        val danmukuJsonStr = kson.encodeToString(JsonArray.serializer().nullable, danmukuArray)

        // 使用ACFUN格式的DanmakuLoader解析弹幕数据

        val loader = DanmakuLoaderFactory.create(DanmakuLoaderFactory.TAG_ACFUN)
        loader.load(danmukuJsonStr.byteInputStream())
        createParser().apply {

            load(loader.dataSource)
        }
    }.onFailure {
        println("弹幕准备失败")
        it.printStackTrace()
    }.getOrNull()
}

fun getBiliDanmakus(url: String, danmakuContext: DanmakuContext): List<BaseDanmaku>? {
    return runCatching {
        val rawData = URL(url).openStream().use { it.readBytes() }
        val rawText = String(rawData, Charsets.UTF_8)
        // 日志输出实际弹幕数量
        println("弹幕解析完成: d-count=${Regex("<d\\s+[^>]*>").findAll(rawText).count()}")
        BiliDanmukuParser().setConfig(danmakuContext)

        val result = BiliDanmakuParser.parse(rawData.inputStream())
        // 日志输出实际弹幕数量
        println("弹幕解析完成: Found ${result.size} danmaku items.")
        result
    }.onFailure {
        println("弹幕准备失败")
        it.printStackTrace()
    }.getOrNull()
}


fun getBiliParser(url: String): BaseDanmakuParser? {
    return runCatching {
        val rawData = URL(url).openStream().use { it.readBytes() }
        val rawText = String(rawData, Charsets.UTF_8)
        // 日志输出实际弹幕数量
        println("弹幕解析完成: d-count=${Regex("<d\\s+[^>]*>").findAll(rawText).count()}")
        CustomBiliDanmakuParser().apply {
            load(object : IDataSource<InputStream> {
                override fun release() {

                }

                override fun data(): InputStream {
                    // Each call returns a fresh stream over the same bytes, so the data can be
                    // read more than once; release has nothing to free.
                    return rawData.inputStream()
                }

            })
        }
    }.onFailure {
        println("弹幕准备失败")
        it.printStackTrace()
    }.getOrNull()
}
