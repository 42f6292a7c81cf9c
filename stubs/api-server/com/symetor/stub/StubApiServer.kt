// Stand-in for the app's backend (not served here): a small working replacement on okhttp3
// mockwebserver that answers the ApiService endpoints from catalogue.json (stubs/api-server), and
// serves the media, images and danmaku XML its answers point at.
//
// Catalogue names (for tests): categories 0 推荐, 1 电影 (动作/科幻/喜剧), 2 电视剧 (古装/都市/悬疑),
// 3 动漫 (热血/治愈), 1000 片库. Vods: 1 星海漫游, 2 铁拳行动, 3 笑料百出, 4 深空回声 (电影, 1 episode
// 正片); 5 长安夜话, 6 都市微光, 7 迷雾档案, 8 江湖小记 (电视剧, 6 episodes); 9 少年燃魂, 10 森林小屋,
// 11 星火少年, 12 雨后晴天 (动漫, 4 episodes). Sources hd 高清线路, fast 极速线路; episodes 第N集.
// Ranks: 101 首页轮播 (banner), 201-203 热播电影/热播剧集/热门动漫 (hotHits), 301 科幻专题, 302 古装专题
// (specialSubject), 401 热搜榜 (hotRank), 501 本周必看, 502 高分佳作 (customRank), 601-603 type sections.
package com.symetor.stub

import com.symetor.config.kson
import com.symetor.data.vmodel.CategoryType
import com.symetor.data.vmodel.GenericResponse
import com.symetor.data.vmodel.LoginResult
import com.symetor.data.vmodel.PageData
import com.symetor.data.vmodel.PlayUrlResponse
import com.symetor.data.vmodel.PopupContentItem
import com.symetor.data.vmodel.SuggestItem
import com.symetor.data.vmodel.TypePageData
import com.symetor.data.vmodel.UpdateInfo
import com.symetor.data.vmodel.VodBean
import com.symetor.data.vmodel.VodChanPlayUrl
import com.symetor.data.vmodel.VodDetail
import com.symetor.data.vmodel.VodPlayList
import com.symetor.data.vmodel.VodRankByType
import com.symetor.data.vmodel.VodSection
import com.symetor.data.vmodel.VodSource
import java.io.File
import java.net.InetAddress
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.Serializable
import kotlinx.serialization.serializer
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import unnamed.FilterableTyped
import unnamed.SourceFilterableType

object StubApiServer {
    private var server: MockWebServer? = null
    private var base = ""
    private val catalogue: Catalogue by lazy { loadCatalogue() }

    /** Start and track logs received: path and query, e.g. "/app/channel/track_log?cate=1&...". */
    val logs: MutableList<String> = CopyOnWriteArrayList()
    /** Every request received, in order (bodies can be read with body.clone()). */
    val requests: MutableList<RecordedRequest> = CopyOnWriteArrayList()
    private val users = CopyOnWriteArrayList<User>()

    /** Starts the server once (per class loader) and returns its base URL, e.g. http://127.0.0.1:PORT/. */
    @Synchronized
    fun start(): String {
        if (server == null) {
            server = MockWebServer().apply {
                dispatcher = object : Dispatcher() {
                    override fun dispatch(request: RecordedRequest): MockResponse =
                        runCatching { answer(request) }.getOrElse { MockResponse().setResponseCode(500).setBody(it.toString()) }
                }
                start(InetAddress.getByName("127.0.0.1"), 0)
            }
            base = "http://127.0.0.1:${server!!.port}/"
        }
        return base
    }

    // ---------------------------------------------------------------- catalogue

    @Serializable
    data class Catalogue(
        val categories: List<Cat>, val sources: List<Src>, val vods: List<CVod>, val ranks: List<Rank>,
        val sorts: List<FilterableTyped.Item>, val popup: List<PopupContentItem>, val appVersion: UpdateInfo,
        val danmaku: List<String>,
    )
    @Serializable data class Cat(val id: Int, val name: String, val classes: List<String> = emptyList())
    @Serializable data class Src(val code: String, val name: String, val sort: Int)
    @Serializable data class SrcRef(val code: String, val episodes: Int)
    @Serializable
    data class CVod(
        val id: Int, val name: String, val typeId: Int, val vodClass: String, val year: String, val area: String,
        val lang: String, val actor: String, val director: String, val score: Float, val hits: Int,
        val remarks: String, val content: String, val pic: String, val sources: List<SrcRef>,
    )
    @Serializable
    data class Rank(
        val id: Int, val kind: String, val name: String, val title: String? = null, val pic: String? = null,
        val typeId: Int? = null, val vods: List<Int>,
    )
    private data class User(val id: Int, val name: String, val password: String, val token: String)

    private fun loadCatalogue(): Catalogue {
        val rel = "stubs/api-server/catalogue.json"
        val here = runCatching { File(StubApiServer::class.java.protectionDomain.codeSource.location.toURI()) }.getOrNull()
        val file = (sequenceOf(File(rel)) + generateSequence(here) { it.parentFile }.map { File(it, rel) })
            .firstOrNull { it.isFile } ?: error("catalogue.json not found")
        return kson.decodeFromString(Catalogue.serializer(), file.readText())
    }

    // ---------------------------------------------------------------- answers

    private fun answer(req: RecordedRequest): MockResponse {
        requests += req
        val url = req.requestUrl!!
        val path = url.encodedPath
        val p = params(req)
        val c = catalogue
        return when (path) {
            "/app/channel/startup_log", "/app/channel/track_log" -> {
                logs += path + (url.encodedQuery?.let { "?$it" } ?: "")
                MockResponse().setBody("\"ok\"")
            }
            "/vod-app/index/getGenerateKey" ->
                // No key can be issued: the app's embedded public key is not ours to sign for.
                json(GenericResponse<String>(403, "cannot issue a key"), code = 403)
            "/vod-app/type/pList" -> ok(c.categories.map { CategoryType(it.id, it.name) })
            "/vod-app/type/list" -> ok(filters())
            "/vod-app/index/typePage" -> ok(typePage(p["tid"]?.toIntOrNull() ?: 0))
            "/vod-app/index/popup" -> ok(c.popup)
            "/vod-app/index/appVersion" -> ok(c.appVersion)
            "/vod-app/rank/banner" -> ok(ranks("banner").firstOrNull())
            "/vod-app/rank/hotHits" -> ok(ranks("hotHits"))
            "/vod-app/rank/specialSubject" -> ok(ranks("special"))
            "/vod-app/rank/hotRank" -> ok(ranks("hot").firstOrNull())
            "/vod-app/rank/customRank" -> ok(ranks("custom", withVods = p["needVod"] != "0"))
            "/vod-app/rank/week" -> ok(VodRankByType(c.categories.filter { catVods(it.id).isNotEmpty() }.map { cat ->
                VodSection(cat.id, cat.name + "周榜", vodBeans = catVods(cat.id).sortedByDescending { it.hits }.map(::bean))
            }))
            "/vod-app/rank/detail" -> c.ranks.find { it.id == p["rankId"]?.toIntOrNull() }?.let { ok(section(it)) }
                ?: fail("no such rank")
            "/vod-app/rank/related" -> ok(related(p))
            "/vod-app/vod/segSearch" -> ok(search(p))
            "/vod-app/vod/associate" -> ok(matching(p["words"]).take(10).map { SuggestItem(it.id, it.name) })
            "/vod-app/vod/list" -> ok(list(p))
            "/vod-app/vod/infoV2" -> vod(p["id"] ?: p["vodId"])?.let { ok(detail(it)) } ?: fail("no such vod")
            "/vod-app/vod/playUrl" -> playUrl(p)
            "/api-vod/user/register" -> register(p)
            "/api-vod/user/login" -> users.find { it.name == p["username"] && it.password == p["password"] }
                ?.let { ok(LoginResult(it.id, it.name, it.token)) } ?: fail("用户名或密码错误")
            else -> media(path, req) ?: MockResponse().setResponseCode(404)
        }
    }

    private fun params(req: RecordedRequest): Map<String, String> {
        val out = linkedMapOf<String, String>()
        val url = req.requestUrl!!
        for (i in 0 until url.querySize) out[url.queryParameterName(i)] = url.queryParameterValue(i) ?: ""
        if (req.getHeader("Content-Type")?.startsWith("application/x-www-form-urlencoded") == true) {
            req.body.clone().readUtf8().split('&').filter { it.isNotEmpty() }.forEach {
                out[URLDecoder.decode(it.substringBefore('='), "UTF-8")] = URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
            }
        }
        return out
    }

    private inline fun <reified T> ok(data: T) = json(GenericResponse(0, "ok", data))
    private fun fail(msg: String) = json(GenericResponse<String>(1, msg))
    private inline fun <reified T> json(body: GenericResponse<T>, code: Int = 200): MockResponse =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json; charset=utf-8")
            .setBody(kson.encodeToString(serializer<GenericResponse<T>>(), body))

    private fun abs(rel: String) = base + rel
    private fun vod(id: String?) = catalogue.vods.find { it.id.toString() == id }
    private fun catVods(tid: Int) = catalogue.vods.filter { it.typeId == tid }
    private fun typeName(tid: Int) = catalogue.categories.find { it.id == tid }?.name
    private fun bean(v: CVod) = VodBean(v.id, v.name, v.name, abs(v.pic), false, v.remarks, v.score, v.typeId, typeName(v.typeId))

    private fun section(r: Rank, withVods: Boolean = true) = VodSection(
        r.id, r.name, r.title, r.pic?.let(::abs),
        if (withVods) r.vods.mapNotNull { id -> catalogue.vods.find { it.id == id } }.map(::bean) else null,
    )
    private fun ranks(kind: String, withVods: Boolean = true) =
        catalogue.ranks.filter { it.kind == kind }.map { section(it, withVods) }

    private fun typePage(tid: Int): TypePageData {
        if (tid == 0) return TypePageData(ranks("banner").firstOrNull(), ranks("hotHits"), ranks("special"))
        val cat = catalogue.categories.find { it.id == tid } ?: return TypePageData()
        val vods = catVods(tid)
        return TypePageData(
            banner = VodSection(tid * 10, cat.name + "轮播", vodBeans = vods.sortedByDescending { it.hits }.take(3).map(::bean)),
            yunYing = catalogue.ranks.filter { it.kind == "section" && it.typeId == tid }.map { section(it) },
            categories = cat.classes.mapIndexed { i, cls ->
                VodSection(tid * 100 + i, cls, vodBeans = vods.filter { it.vodClass == cls }.map(::bean))
            },
            typeList = cat.classes,
        )
    }

    private fun filters() = catalogue.categories.filter { it.classes.isNotEmpty() }.map { cat ->
        val vods = catVods(cat.id)
        fun row(key: String, name: String, values: List<String>) =
            FilterableTyped(key, name, listOf(FilterableTyped.Item("全部", "")) + values.distinct().map { FilterableTyped.Item(it, it) })
        SourceFilterableType(cat.id, cat.name, listOf(
            row("class", "类型", cat.classes),
            row("area", "地区", vods.map { it.area }),
            row("year", "年份", vods.map { it.year }.sortedDescending()),
            row("lang", "语言", vods.map { it.lang }),
            FilterableTyped("by", "排序", catalogue.sorts),
        ))
    }

    private fun <T> page(all: List<T>, p: Map<String, String>): PageData<T> {
        val limit = p["limit"]?.toIntOrNull()?.takeIf { it > 0 } ?: 20
        val pageCount = maxOf(1, (all.size + limit - 1) / limit)
        val page = p["page"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        return PageData(all.drop((page - 1) * limit).take(limit), page, pageCount, limit, all.size)
    }

    private fun matching(words: String?): List<CVod> {
        val w = words?.trim().orEmpty()
        if (w.isEmpty()) return emptyList()
        return catalogue.vods.filter { v -> listOf(v.name, v.actor, v.director).any { it.contains(w, ignoreCase = true) } }
    }

    private fun search(p: Map<String, String>) =
        page(matching(p["words"] ?: p["wd"] ?: p["keyword"]).map(::bean), p)

    private fun list(p: Map<String, String>): PageData<VodBean> {
        fun f(k: String) = p[k]?.takeIf { it.isNotEmpty() }
        val tid = f("tid")?.toIntOrNull()
        val vods = catalogue.vods.filter { v ->
            (tid == null || v.typeId == tid) && (f("class") ?: v.vodClass) == v.vodClass &&
                (f("area") ?: v.area) == v.area && (f("year") ?: v.year) == v.year && (f("lang") ?: v.lang) == v.lang
        }
        val sorted = when (f("by")) {
            "hits" -> vods.sortedByDescending { it.hits }
            "score" -> vods.sortedByDescending { it.score }
            else -> vods.sortedWith(compareByDescending<CVod> { it.year }.thenBy { it.id })
        }
        return page(sorted.map(::bean), p)
    }

    private fun related(p: Map<String, String>): List<VodBean> {
        val id = (p["id"] ?: p["vodId"])?.toIntOrNull()
        val tid = (p["tid"] ?: p["typeId"])?.toIntOrNull() ?: vod(id?.toString())?.typeId
        return catalogue.vods.filter { it.typeId == tid && it.id != id }.map(::bean)
    }

    private fun episodeName(v: CVod, n: Int) = if (v.typeId == 1) "正片" else "第${n}集"

    private fun detail(v: CVod) = VodDetail(
        vodId = v.id.toString(), vodName = v.name, vodPic = abs(v.pic), vodYear = v.year, vodArea = v.area,
        vodLang = v.lang, vodClass = v.vodClass, vodClassName = typeName(v.typeId), typeId = v.typeId,
        vodActor = v.actor, vodDirector = v.director, typeNameArr = listOfNotNull(typeName(v.typeId), v.vodClass),
        vodScore = v.score, vodHits = v.hits, vodShortIntro = v.content, vodContent = v.content, vodRemarks = v.remarks,
        vodSources = v.sources.mapNotNull { ref ->
            val src = catalogue.sources.find { it.code == ref.code } ?: return@mapNotNull null
            VodSource(src.code, src.name, src.sort, VodPlayList((1..ref.episodes).map { n ->
                VodChanPlayUrl(n, episodeName(v, n), "${v.id}-${src.code}-$n", abs("danmaku/${v.id}/${src.code}/$n.xml"))
            }))
        },
    )

    private fun playUrl(p: Map<String, String>): MockResponse {
        // The episode may be named by its list url ("vodId-source-nid") or by its parts.
        val parts = p["url"]?.split('-')
        val v = vod(p["vodId"] ?: p["id"] ?: parts?.getOrNull(0)) ?: return fail("no such vod")
        val code = p["sourceCode"] ?: p["source"] ?: parts?.getOrNull(1) ?: v.sources.first().code
        val n = (p["nid"] ?: p["episode"] ?: parts?.getOrNull(2))?.toIntOrNull() ?: 1
        val ref = v.sources.find { it.code == code } ?: return fail("no such source")
        if (n !in 1..ref.episodes) return fail("no such episode")
        return ok(PlayUrlResponse(abs("media/${v.id}/$code/$n.wav"), episodeName(v, n), abs("danmaku/${v.id}/$code/$n.xml")))
    }

    private fun register(p: Map<String, String>): MockResponse {
        val name = p["username"].orEmpty().trim()
        val password = p["password"].orEmpty()
        if (name.isEmpty() || password.isEmpty()) return fail("用户名和密码不能为空")
        synchronized(users) {
            if (users.any { it.name == name }) return fail("用户名已存在")
            val id = 1000 + users.size + 1
            val user = User(id, name, password, "user-token-$id")
            users += user
            return ok(LoginResult(user.id, user.name, user.token))
        }
    }

    // ---------------------------------------------------------------- files

    private fun media(path: String, req: RecordedRequest): MockResponse? = when {
        path.startsWith("/img/") && path.endsWith(".png") ->
            MockResponse().setHeader("Content-Type", "image/png").setBody(Buffer().write(StubMedia.png(path.hashCode())))
        path.startsWith("/media/") && path.endsWith(".wav") -> StubMedia.ranged(StubMedia.wav, "audio/wav", req.getHeader("Range"))
        path.startsWith("/danmaku/") && path.endsWith(".xml") ->
            MockResponse().setHeader("Content-Type", "text/xml; charset=utf-8").setBody(danmakuXml(path))
        else -> null
    }

    /** Bilibili-style XML: p = "time,type,size,colour,sent,pool,user,row"; 40 lines over the first minute. */
    private fun danmakuXml(path: String): String {
        val seed = path.hashCode()
        val texts = catalogue.danmaku
        val colours = listOf(16777215, 16776960, 65535, 16738740)
        return buildString {
            append("<?xml version=\"1.0\" encoding=\"UTF-8\"?><i><chatid>${seed and 0xffff}</chatid>")
            for (k in 0 until 40) {
                val time = k * 1.5 + (seed and 7) / 10.0
                append("<d p=\"%.2f,1,25,%d,1700000000,0,u%d,%d\">%s</d>".format(java.util.Locale.ROOT,
                    time, colours[k % colours.size], k, k, texts[(k + (seed and 0xff)) % texts.size]))
            }
            append("</i>")
        }
    }
}
