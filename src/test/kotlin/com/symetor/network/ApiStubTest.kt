/*
 * Exercises the app's network layer against StubApiServer, building ApiService through
 * HiltRequestModule with the same OkHttp client the app uses. setUp must run first: it starts the
 * server and writes its address into ApiService.BASE_URL before any service is built. Each test
 * then calls one family of endpoints and checks the decoded data. Where no usable answer comes
 * back, it checks instead what the server recorded in StubApiServer.requests or logs. Those checks
 * read only entries after a saved size, or the last match, so earlier calls never count.
 */
package com.symetor.network

import android.app.Application
import com.symetor.agent.ApiConfig
import com.symetor.agent.CryptoUtils
import com.symetor.agent.HiltRequestModule
import com.symetor.agent.TokenStore
import com.symetor.data.vmodel.SearchVodRequest
import com.symetor.persist.UserStore
import com.symetor.repository.TokenRepository
import com.symetor.rpc.ApiService
import com.symetor.stub.StubApiServer
import java.security.KeyPairGenerator
import java.util.Base64
import javax.crypto.Cipher
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Token fetch and one call per page's endpoint family, through the app's ApiService, answered from the catalogue. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ApiStubTest {
    private lateinit var tokens: TokenStore
    private lateinit var api: ApiService

    @Before
    fun setUp() {
        // The address must be set before HiltRequestModule builds the service, or the calls below
        // would not reach the server just started.
        ApiService.BASE_URL = StubApiServer.start()
        val ctx = RuntimeEnvironment.getApplication()
        tokens = TokenStore(ctx)
        // This is the client the app injects, so every call below carries the signing its
        // interceptor adds.
        api = HiltRequestModule.apiService(HiltRequestModule.okHttpClient(tokens, UserStore(ctx)))
    }

    @Test
    fun refusedKeyClearsTheStoreAndGivesNull() = runBlocking {
        // The repository uses the separate auth service, not the signed api built in setUp.
        val repo = TokenRepository(HiltRequestModule.authApiService(), tokens)
        tokens.setToken("cached")
        // With a token already stored, ensureToken hands it back unchanged.
        assertEquals("cached", repo.ensureToken())
        repo.clearToken()
        // Saving the count first lets the check below see only the key request made by the next
        // ensureToken.
        val before = StubApiServer.requests.size
        // After clearToken the repository has to ask for a key; the key is refused here, so
        // ensureToken gives null and the store stays empty.
        assertNull(repo.ensureToken())
        assertNull(tokens.getToken())
        val keyReq = StubApiServer.requests.drop(before).single { it.path == "/vod-app/index/getGenerateKey" }
        // clone() reads a copy of the recorded body, leaving the original buffer readable; the app
        // id must be part of the key request.
        assertTrue(keyReq.body.clone().readUtf8().contains(ApiConfig.APP_ID))
    }

    @Test
    fun decryptsWhatThePrivateKeyEncrypted() {
        // A 2048-bit key gives 256-byte blocks, and PKCS#1 padding leaves at most 245 plaintext
        // bytes per block, so 200-byte chunks fit.
        val pair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.genKeyPair()
        val plain = "k".repeat(300) // longer than one RSA block
        val enc = Cipher.getInstance("RSA/ECB/PKCS1Padding").apply { init(Cipher.ENCRYPT_MODE, pair.private) }
        // The 300 bytes split into chunks of 200 and 100, each encrypted alone with the private
        // key, and the ciphertexts are joined: two 256-byte blocks, 512 bytes in all, so
        // decryption has to work block by block.
        val bytes = plain.toByteArray().toList().chunked(200).flatMap { enc.doFinal(it.toByteArray()).toList() }
        val b64 = { b: ByteArray -> Base64.getEncoder().encodeToString(b) }
        // The public key goes in as Base64 of its X.509 encoding, which is what encoded gives for
        // an RSA public key.
        assertEquals(plain, CryptoUtils.decryptWithPublicKey(b64(bytes.toByteArray()), b64(pair.public.encoded)))
    }

    @Test
    fun homeFamily() = runBlocking {
        assertEquals(listOf("推荐", "电影", "电视剧", "动漫", "片库"), api.getTypeList().data!!.map { it.name })
        assertEquals(listOf(1, 5, 9, 4), api.getType0RankBanner().data!!.vodBeans!!.map { it.id })
        assertEquals(listOf("热播电影", "热播剧集", "热门动漫"), api.getType0RankHotHits().data!!.map { it.rankName })
        assertEquals("星际科幻精选", api.getType0SpecialSubject().data!!.first().rankTitle)
        // needVod = 0 asks for ranks without their videos, so vodBeans comes back null rather than
        // an empty list.
        assertEquals(null, api.getTabCustomRank(needVod = 0).data!!.first().vodBeans)
        val page = api.getTypePage(3).data!!
        assertEquals(listOf("热血", "治愈"), page.categories!!.map { it.rankName })
        assertEquals(listOf(9, 11), page.categories!!.first().vodBeans!!.map { it.id })
        assertEquals(1, api.getPopup().data!!.size)
        assertEquals("1.0.0", api.checkUpdate(mapOf("versionName" to "1.0.0")).data!!.versionName)
    }

    @Test
    fun topicAndSearchFamily() = runBlocking {
        assertEquals(listOf("星海漫游", "深空回声", "星火少年"), api.getRankDetail(301).data!!.vodBeans!!.map { it.name })
        assertEquals("迷雾档案", api.getHotSearch().data!!.vodBeans!![3].vodName)
        assertEquals(listOf("星海漫游", "星火少年"), api.getAssociate("星").data!!.map { it.name })
        val found = api.getSearch(mapOf("words" to "林远", "page" to "1")).data!!
        assertEquals(listOf(1), found.list.map { it.id })
        // A search with no match still answers with data, with total 0 rather than a null body.
        assertEquals(0, api.getSearch(mapOf("words" to "无此片")).data!!.total)
    }

    @Test
    fun libraryFiltersAndPaging() = runBlocking {
        val movie = api.getVodFilterList().data!!.first { it.typeId == 1 }
        assertEquals(listOf("class", "area", "year", "lang", "by"), movie.filters.map { it.key })
        // limit = 3 over four matching videos gives pageCount 2: page 1 holds three ordered by
        // score, page 2 the one left over.
        val req = SearchVodRequest(tid = 2, by = "score", limit = 3)
        val p1 = api.getTagVideoList(req.toFieldMap()).data!!
        assertEquals(listOf(7, 5, 6) to 2, p1.list.map { it.id } to p1.pageCount)
        // copy keeps tid, by and limit and changes only the page.
        assertEquals(listOf(8), api.getTagVideoList(req.copy(page = 2).toFieldMap()).data!!.list.map { it.id })
        // Filters combine, so only videos matching both class and year remain.
        val ancient = api.getTagVideoList(SearchVodRequest(tid = 2, vodClass = "古装", year = "2021").toFieldMap()).data!!
        assertEquals(listOf("江湖小记"), ancient.list.map { it.name })
    }

    @Test
    fun detailPlayUrlMediaDanmakuAndRelated() = runBlocking {
        val detail = api.getVodInfo(mapOf("id" to "7")).data!!
        assertEquals("迷雾档案", detail.vodName)
        val source = detail.vodSources!!.first { it.sourceCode == "fast" }
        assertEquals(6, source.vodPlayList!!.urls.size)
        // nid counts from 1: nid 2 is urls[1], whose barrage the answer repeats.
        val play = api.getPlayUrl(mapOf("vodId" to "7", "sourceCode" to "fast", "nid" to "2")).data!!
        assertEquals("第2集", play.name)
        assertEquals(source.vodPlayList!!.urls[1].barrage, play.barrage)
        // nid 9 is past the six episodes, so the server answers with code 1 instead of data.
        assertEquals(1, api.getPlayUrl(mapOf("vodId" to "7", "sourceCode" to "fast", "nid" to "9")).code)
        val http = OkHttpClient()
        // A plain client without the signing interceptor fetches the media URLs directly.
        fun fetch(url: String) = http.newCall(Request.Builder().url(url).build()).execute().use { it.body!!.bytes() }
        // The play URL serves a WAV file (header "RIFF"), the barrage URL XML with <d p= entries,
        // and the poster a PNG, whose first byte is 0x89.
        assertEquals("RIFF", String(fetch(play.url!!), 0, 4))
        assertTrue(String(fetch(play.barrage!!)).contains("<d p=\""))
        assertEquals(0x89.toByte(), fetch(detail.vodPic!!)[0])
        // The related list for id 7 does not contain 7 itself.
        assertEquals(listOf(5, 6, 8), api.getRelated(mapOf("id" to "7")).data!!.map { it.id })
    }

    @Test
    fun registerThenLogin() = runBlocking {
        val reg = api.register(mapOf("username" to "zoe", "password" to "pw1")).data!!
        // Registering a name already taken answers code 1.
        assertEquals(1, api.register(mapOf("username" to "zoe", "password" to "x")).code)
        // A correct login gives data equal to what register returned; a wrong password gives null
        // data.
        assertEquals(reg, api.login(mapOf("username" to "zoe", "password" to "pw1")).data)
        assertNull(api.login(mapOf("username" to "zoe", "password" to "bad")).data)
        // log takes a full URL; BASE_URL ends in a slash, so trimStart avoids a double slash.
        api.log(ApiService.BASE_URL + ApiService.LogPath.trimStart('/') + "?ver=1")
        assertTrue(StubApiServer.logs.contains("/app/channel/startup_log?ver=1"))
    }

    @Test
    fun passwordChangeAndFeedbackSendTheirFields() = runBlocking {
        // The stand-in server does not answer these two; what counts is what reaches it.
        runCatching { api.changePwd(mapOf("password" to "a+b", "newPassword" to "c d")) }
        runCatching { api.feedback(mapOf("content" to "卡顿")) }
        fun sent(path: String) = StubApiServer.requests.last { it.path == path }.body.clone().readUtf8()
        // Fields go out sorted by name, so newPassword, password, then the added timestamp, and
        // are percent-encoded: "+" becomes %2B and the space %20.
        assertTrue(sent("/api-vod/user/change_pwd").startsWith("newPassword=c%20d&password=a%2Bb&timestamp="))
        // The content is UTF-8 percent-encoded, three bytes per character, six escapes for these
        // two characters.
        assertTrue(sent("/api-vod/user/feedback").startsWith("content=%E5%8D%A1%E9%A1%BF&timestamp="))
    }
}
