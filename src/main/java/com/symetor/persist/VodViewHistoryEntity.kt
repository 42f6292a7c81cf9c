package com.symetor.persist

import kotlinx.serialization.Serializable

/** One watched vod in the history: what it is, which episode/source, and where playback stopped. */
@Serializable
data class VodViewHistoryEntity(
    val id: String? = null,
    val vodId: String? = null,
    val vodName: String? = null,
    val vodType: String? = null,
    val vodPic: String? = null,
    val vodCoverThumb: String? = null,
    val vodStarring: String? = null,
    val vodDesc: String? = null,
    val vodYear: String? = null,
    val currEpisodeNid: Int? = null,
    val nidLabel: String? = null,
    val currSourceid: String? = null,
    val positionMs: Long? = null,
    val durationMs: Long? = null,
)
