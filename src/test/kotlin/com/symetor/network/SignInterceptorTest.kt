/*
 * Checks how the app's OkHttp client signs outgoing requests. Each call goes through
 * HiltRequestModule.okHttpClient to StubApiServer, and the test reads the recorded request back.
 * It verifies that parameters are sorted and gain a timestamp in Unix seconds. It also checks that
 * X-HASH-Data is the SHA-256 hex of that string with the stored token appended. setUp stores the
 * token "tok" before building the client; tests that need a user or no token change the stores
 * themselves before calling.
 */
package com.symetor.network

import android.app.Application
import com.symetor.agent.HiltRequestModule
import com.symetor.agent.TokenStore
import com.symetor.data.vmodel.LoginResult
import com.symetor.persist.UserStore
import com.symetor.rpc.ApiService
import com.symetor.stub.StubApiServer
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The app's signed OkHttp/Retrofit stack (HiltRequestModule + SignInterceptor) against the stub server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SignInterceptorTest {
    private lateinit var base: String
    private lateinit var tokens: TokenStore
    private lateinit var users: UserStore
    private lateinit var client: OkHttpClient

    @Before
    fun setUp() {
        base = StubApiServer.start()
        ApiService.BASE_URL = base
        val ctx = RuntimeEnvironment.getApplication()
        tokens = TokenStore(ctx).apply { setToken("tok") }
        users = UserStore(ctx)
        client = HiltRequestModule.okHttpClient(tokens, users)
    }

    /**
     * Lower-case, two hex digits per byte, the form the header is compared against.
     */
    private fun sha256(s: String) =
        MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

    /**
     * A prefix match still finds a path that carries a query; the latest such request is taken.
     */
    private fun last(path: String): RecordedRequest = StubApiServer.requests.last { it.path!!.startsWith(path) }

    private fun call(req: Request) = client.newCall(req).execute().use { it.body!!.string() }

    @Test
    fun getQueryIsSortedWithTimestampAndHashed() {
        // A saved user makes the client send that user's token as Authorization.
        users.save(LoginResult(7, "amy", "user-token"))
        val body = call(Request.Builder().url("${base}vod-app/rank/customRank?needVod=1&b=2&a=1").build())
        assertTrue(body, body.contains("本周必看"))
        val req = last("/vod-app/rank/customRank")
        val query = req.requestUrl!!.encodedQuery!!
        val ts = req.requestUrl!!.queryParameter("timestamp")!!.toLong()
        // Parameters are re-sorted by name with timestamp joined in: b=2&a=1&needVod=1 goes out as
        // a=1&b=2&needVod=1&timestamp=….
        assertEquals("a=1&b=2&needVod=1&timestamp=$ts", query)
        // The timestamp is in seconds and within a minute of the test clock.
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - ts) < 60)
        // The hash input is the sorted query followed by &token= and the stored token.
        assertEquals(sha256("$query&token=tok"), req.getHeader("X-HASH-Data"))
        assertEquals("user-token", req.getHeader("Authorization"))
        users.clear()
    }

    @Test
    fun formBodyThroughRetrofitIsSignedAndAnswered() = runBlocking {
        val api = HiltRequestModule.apiService(client)
        val page = api.getTypePage(2).data!!
        assertEquals(listOf("古装", "都市", "悬疑"), page.typeList)
        val req = last("/vod-app/index/typePage")
        // For a form body the timestamp becomes a form field, not a query parameter, and the hash
        // covers the form string.
        val form = req.body.clone().readUtf8()
        // timestamp is the last field, so everything after timestamp= is its value.
        val ts = form.substringAfter("timestamp=")
        assertEquals("tid=2&timestamp=$ts", form)
        assertEquals(sha256("tid=2&timestamp=$ts&token=tok"), req.getHeader("X-HASH-Data"))
    }

    @Test
    fun multipartTextPartsAreSortedFirstAndHashed() {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("b", "2")
            .addFormDataPart("file", "f.bin", byteArrayOf(1, 2).toRequestBody("application/octet-stream".toMediaType()))
            .addFormDataPart("a", "x+y 100%")
            .addFormDataPart("note", "note.txt", "hi".toRequestBody("text/plain".toMediaType()))
            .build()
        call(Request.Builder().url("${base}vod-app/index/getGenerateKey").post(body).build())
        val sent = last("/vod-app/index/getGenerateKey").body.clone().readUtf8()
        // Text parts, including the added timestamp, come before any file part and sort by name;
        // file parts follow them.
        val order = listOf("a", "b", "timestamp", "file", "note").map { sent.indexOf("name=\"$it\"") }
        assertTrue(sent, order.all { it >= 0 } && order == order.sorted())
        // Text values go out as written; a text file keeps its file name.
        assertTrue(sent.contains("\r\n\r\nx+y 100%\r\n"))
        assertTrue(sent, sent.contains("name=\"note\"; filename=\"note.txt\""))
        // Finds the timestamp part's value: after its header lines and the blank line come the
        // digits.
        val ts = Regex("name=\"timestamp\"[^\\n]*\\r\\n(?:[^\\r\\n]+\\r\\n)*\\r\\n(\\d+)").find(sent)!!.groupValues[1]
        // Only text parts enter the hash, with raw values that are not percent-encoded, joined in
        // sorted order and followed by &token=tok.
        assertEquals(sha256("a=x+y 100%&b=2&timestamp=$ts&token=tok"),
            last("/vod-app/index/getGenerateKey").getHeader("X-HASH-Data"))
    }

    @Test
    fun noTokenSendsEmptyHashButStillTimestamps() {
        // With no token the header is still sent but empty, and the timestamp is still added.
        tokens.clear()
        call(Request.Builder().url("${base}vod-app/rank/hotRank").build())
        val req = last("/vod-app/rank/hotRank")
        assertEquals("", req.getHeader("X-HASH-Data"))
        assertTrue(req.requestUrl!!.queryParameter("timestamp") != null)
    }

    @Test
    fun logPathsGoOutUnchanged() {
        call(Request.Builder().url("${base}app/channel/track_log?z=1&a=2").build())
        // Under app/channel the query is neither re-sorted nor given a timestamp, so z=1&a=2 stays
        // as written.
        assertEquals("z=1&a=2", last("/app/channel/track_log").requestUrl!!.encodedQuery)
        assertTrue(StubApiServer.logs.contains("/app/channel/track_log?z=1&a=2"))
    }
}
