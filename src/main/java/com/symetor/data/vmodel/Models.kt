package com.symetor.data.vmodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Envelope of every API answer: code 0 is success. */
@Serializable
data class GenericResponse<T>(
    val code: Int = 0,
    val msg: String? = null,
    val data: T? = null,
)

/** One page of a paged list (search, vod/list). */
@Serializable
data class PageData<T>(
    val list: List<T> = emptyList(),
    val page: Int = 1,
    val pageCount: Int = 1,
    val limit: Int = 20,
    val total: Int = 0,
)

/** A home tab: id 0 is the recommend page, 1000 the vod library, others category pages. */
@Serializable
data class CategoryType(val id: Int = 0, val name: String = "")

/** A vod card, or (isTopic) a rank entry that opens a topic. */
@Serializable
data class VodBean(
    val id: Int = 0,
    val name: String? = null,
    val vodName: String? = null,
    val vodPic: String = "",
    val isTopic: Boolean = false,
    val vodRemarks: String? = null,
    val vodScore: Float? = null,
    val typeId: Int? = null,
    val typeName: String? = null,
) {
    fun isCategory(): Boolean = isTopic
}

/** A rank: banner, operation section, topic, hot list. */
@Serializable
data class VodSection(
    val rankId: Int? = null,
    val rankName: String? = null,
    val rankTitle: String? = null,
    val rankPic: String? = null,
    val vodBeans: List<VodBean>? = null,
)

/** Data of a category page (typePage). */
@Serializable
data class TypePageData(
    val banner: VodSection? = null,
    val yunYing: List<VodSection>? = null,
    val categories: List<VodSection>? = null,
    val typeList: List<String>? = null,
)

/** Week rank: one section per category. */
@Serializable
data class VodRankByType(val ranks: List<VodSection> = emptyList())

@Serializable
data class PopupContentItem(
    val id: Int = 0,
    val title: String = "",
    val content: String = "",
    val link: String? = null,
)

@Serializable
data class UpdateInfo(
    val versionCode: Int = 0,
    val versionName: String = "",
    val downloadUrl: String? = null,
    val content: String? = null,
    val force: Boolean = false,
)

@Serializable
data class SuggestItem(val id: Int = 0, val name: String = "")

@Serializable
data class LoginResult(
    val userId: Int = 0,
    val username: String = "",
    val token: String? = null,
)

@Serializable
data class PlayUrlResponse(
    val url: String? = null,
    val name: String? = null,
    val barrage: String? = null,
)

/** One episode of a source; url identifies it, the playable address comes from playUrl. */
@Serializable
data class VodChanPlayUrl(
    val nid: Int = 0,
    val name: String = "",
    val url: String = "",
    val barrage: String? = null,
)

@Serializable
data class VodPlayList(val urls: List<VodChanPlayUrl> = emptyList())

@Serializable
data class VodSource(
    val sourceCode: String = "",
    val sourceName: String = "",
    val sort: Int = 0,
    val vodPlayList: VodPlayList? = null,
)

/** What a download or an episode pick needs of a vod; VodDetail is one. */
interface Vod {
    val vodId: String?
    val vodName: String?
    val vodPic: String?
}

fun Vod(vodId: String?, vodName: String?, vodPic: String?): Vod =
    VodDetail(vodId = vodId, vodName = vodName, vodPic = vodPic)

/** infoV2's answer; tempUrl, barrageUrl and nidLabel are set by the app for the episode playing. */
@Serializable
data class VodDetail(
    override val vodId: String? = null,
    override val vodName: String? = null,
    override val vodPic: String? = null,
    val vodYear: String? = null,
    val vodArea: String? = null,
    val vodLang: String? = null,
    val vodClass: String? = null,
    val vodClassName: String? = null,
    val typeId: Int? = null,
    val vodSeason: String? = null,
    val vodActor: String? = null,
    val vodDirector: String? = null,
    val typeNameArr: List<String> = emptyList(),
    val vodScore: Float = 0f,
    val vodHits: Int = 0,
    val songs: List<String> = emptyList(),
    val vodPlayFrom: String? = null,
    val vodShortIntro: String? = null,
    val vodContent: String? = null,
    val vodRemarks: String? = null,
    val vodDownFrom: String? = null,
    val vodTimeDownAt: Int = 0,
    val vodCollectCount: String? = null,
    val vodRelationNew: List<VodBean> = emptyList(),
    val vodRelationHot: List<VodBean> = emptyList(),
    val vodSources: List<VodSource>? = null,
    val isFavor: Boolean = false,
    val tempUrl: String? = null,
    val barrageUrl: String? = null,
    val nidLabel: String? = null,
) : Vod

/** vod/list query: filters (keys as in the filter list) and page. */
@Serializable
data class SearchVodRequest(
    val tid: Int? = null,
    @SerialName("class") val vodClass: String? = null,
    val area: String? = null,
    val year: String? = null,
    val lang: String? = null,
    val by: String? = null,
    val page: Int = 1,
    val limit: Int = 21,
) {
    fun toFieldMap(): Map<String, String> = buildMap {
        tid?.let { put("tid", it.toString()) }
        vodClass?.let { put("class", it) }
        area?.let { put("area", it) }
        year?.let { put("year", it) }
        lang?.let { put("lang", it) }
        by?.let { put("by", it) }
        put("page", page.toString())
        put("limit", limit.toString())
    }
}
