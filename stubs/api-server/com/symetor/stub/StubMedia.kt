// Stand-in for the app's backend (not served here): media the stub API server serves, built in
// code so no binary is kept in git — a solid-colour PNG and a silent WAV that ExoPlayer can play.
package com.symetor.stub

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.util.zip.CRC32
import java.util.zip.Deflater
import okhttp3.mockwebserver.MockResponse
import okio.Buffer

internal object StubMedia {
    /** A 160x90 PNG of one colour picked by [seed]. */
    fun png(seed: Int, w: Int = 160, h: Int = 90): ByteArray {
        val rgb = intArrayOf(0x3F51B5, 0xE91E63, 0x009688, 0xFF9800, 0x795548, 0x607D8B)[Math.floorMod(seed, 6)]
        val raw = ByteArrayOutputStream()
        repeat(h) {
            raw.write(0)
            repeat(w) { raw.write(rgb shr 16); raw.write(rgb shr 8 and 0xff); raw.write(rgb and 0xff) }
        }
        val out = ByteArrayOutputStream()
        val data = DataOutputStream(out)
        fun chunk(type: String, body: ByteArray) {
            data.writeInt(body.size)
            val tb = type.toByteArray() + body
            data.write(tb)
            data.writeInt(CRC32().apply { update(tb) }.value.toInt())
        }
        data.write(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10))
        chunk("IHDR", ByteArrayOutputStream().also { DataOutputStream(it).apply {
            writeInt(w); writeInt(h); write(byteArrayOf(8, 2, 0, 0, 0))
        } }.toByteArray())
        val deflater = Deflater().apply { setInput(raw.toByteArray()); finish() }
        val z = ByteArrayOutputStream()
        val buf = ByteArray(4096)
        while (!deflater.finished()) z.write(buf, 0, deflater.deflate(buf))
        chunk("IDAT", z.toByteArray())
        chunk("IEND", ByteArray(0))
        return out.toByteArray()
    }

    /** 60 s of 8 kHz 8-bit mono PCM silence in a RIFF/WAVE file. */
    val wav: ByteArray by lazy {
        val rate = 8000
        val n = rate * 60
        val out = ByteArrayOutputStream(44 + n)
        fun le(v: Int, bytes: Int) = repeat(bytes) { out.write(v shr (8 * it) and 0xff) }
        out.write("RIFF".toByteArray()); le(36 + n, 4); out.write("WAVEfmt ".toByteArray())
        le(16, 4); le(1, 2); le(1, 2); le(rate, 4); le(rate, 4); le(1, 2); le(8, 2)
        out.write("data".toByteArray()); le(n, 4)
        repeat(n) { out.write(128) }
        out.toByteArray()
    }

    /** Answers a GET for [bytes], honouring a "bytes=start-[end]" Range header. */
    fun ranged(bytes: ByteArray, type: String, range: String?): MockResponse {
        val m = range?.let { Regex("bytes=(\\d+)-(\\d*)").matchEntire(it.trim()) }
        val resp = MockResponse().setHeader("Content-Type", type).setHeader("Accept-Ranges", "bytes")
        if (m == null) return resp.setBody(Buffer().write(bytes))
        val start = m.groupValues[1].toInt()
        val end = (m.groupValues[2].toIntOrNull() ?: (bytes.size - 1)).coerceAtMost(bytes.size - 1)
        if (start >= bytes.size) return MockResponse().setResponseCode(416).setHeader("Content-Range", "bytes */${bytes.size}")
        return resp.setResponseCode(206).setHeader("Content-Range", "bytes $start-$end/${bytes.size}")
            .setBody(Buffer().write(bytes, start, end - start + 1))
    }
}
