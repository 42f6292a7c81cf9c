package com.symetor.ui.vm

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.symetor.agent.NavigationEvent
import com.symetor.config.argsToMap
import com.symetor.data.vmodel.VodBean
import com.symetor.data.vmodel.VodChanPlayUrl
import com.symetor.data.vmodel.VodDetail
import com.symetor.data.vmodel.VodSource
import com.symetor.persist.FavorStore
import com.symetor.persist.HistoryStore
import com.symetor.persist.VodViewHistoryEntity
import com.symetor.rpc.ApiService
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** The vod page: detail (by the route's id), source and episode, play URL, related list, history, favourite. */
@HiltViewModel
class VodDetailViewModel @Inject constructor(
    savedStateHandle: SavedStateHandle,
    private val api: ApiService,
    private val historyStore: HistoryStore,
    private val favorStore: FavorStore,
    private val playbackGate: PlaybackGate,
    private val navigationBus: NavigationBus,
) : ViewModel() {

    /**
     * [activeNid] is the 1-based number of the episode in the active source's list; it and
     * [activeSourceCode] may be set in place before [loadPlayUrl].
     */
    data class UiState(
        val currentVod: VodDetail? = null,
        val tid: Int? = null,
        var activeSourceCode: String? = null,
        var activeNid: Int? = null,
        val url: String? = null,
        val urlFetchedAt: Long = 0L,
        val currentEntry: VodChanPlayUrl? = null,
        val historyPosition: Long? = null,
    ) {
        /** The source of [activeSourceCode], else the first one. */
        val activeSource: VodSource?
            get() = currentVod?.vodSources?.find { it.sourceCode == activeSourceCode } ?: currentVod?.vodSources?.firstOrNull()
    }

    private val args = savedStateHandle.get<String>("query")?.let(::argsToMap).orEmpty()
    private val vodId: String? = args["id"] ?: args["vodId"]

    private val _uiState = MutableStateFlow(UiState(tid = args["tid"]?.toIntOrNull()))
    val uiState: StateFlow<UiState> = _uiState.asStateFlow()

    private val _relatedList = MutableStateFlow<List<VodBean>>(emptyList())
    val relatedList: StateFlow<List<VodBean>> = _relatedList.asStateFlow()

    private val _errorMsg = MutableStateFlow<String?>(null)
    val errorMsg: StateFlow<String?> = _errorMsg.asStateFlow()

    /** Whether playback is unlocked today (a reward ad was watched, or could not be shown). */
    val todayViewed: StateFlow<Boolean> = playbackGate.allowedToday

    private var playJob: Job? = null
    /** A play URL was asked for while playback was locked: it is loaded once unlocked. */
    private var pendingPlay = false

    init {
        loadDetail()
        viewModelScope.launch {
            playbackGate.allowedToday.collect { if (it && pendingPlay) loadPlayUrl() }
        }
    }

    /** Loads the detail, picks the source and episode saved in the history (else the first), then the URL. */
    fun loadDetail() {
        val id = vodId ?: return
        viewModelScope.launch {
            val detail = runCatching { api.getVodInfo(mapOf("id" to id)) }
                .onFailure { _errorMsg.value = it.message ?: "加载失败" }
                .getOrNull()?.let { it.data ?: run { _errorMsg.value = it.msg ?: "加载失败"; null } }
                ?: return@launch
            val sources = detail.vodSources.orEmpty().sortedBy { it.sort }
            val saved = historyStore.find(id)?.takeIf { h -> sources.any { it.sourceCode == h.currSourceid } }
            _uiState.update {
                it.copy(
                    currentVod = detail.copy(vodSources = sources, isFavor = favorStore.isFavor(id)),
                    tid = it.tid ?: detail.typeId,
                    activeSourceCode = saved?.currSourceid ?: sources.firstOrNull()?.sourceCode,
                    activeNid = saved?.currEpisodeNid ?: 1,
                    historyPosition = saved?.positionMs ?: 0L,
                )
            }
            loadPlayUrl()
            loadRelated()
        }
    }

    private fun loadRelated() {
        val s = _uiState.value
        val body = buildMap {
            put("id", s.currentVod?.vodId ?: return)
            s.tid?.let { put("tid", it.toString()) }
        }
        viewModelScope.launch {
            runCatching { api.getRelated(body).data }.getOrNull()?.let { _relatedList.value = it }
        }
    }

    /** Fetches the play URL of the active source and episode (asks for the reward dialog while locked). */
    fun loadPlayUrl() {
        playJob?.cancel()
        playJob = viewModelScope.launch { fetchPlayUrl() }
    }

    private suspend fun fetchPlayUrl(): String? {
        if (!playbackGate.allowedToday.value) {
            pendingPlay = true
            navigationBus.emit(NavigationEvent.RewardDialog)
            return null
        }
        pendingPlay = false
        val s = _uiState.value
        val vod = s.currentVod ?: return null
        val source = s.activeSource ?: return null
        val nid = s.activeNid ?: 1
        val entry = source.vodPlayList?.urls?.getOrNull(nid - 1)
        val body = buildMap {
            put("vodId", vod.vodId.orEmpty())
            put("sourceCode", source.sourceCode)
            put("nid", nid.toString())
            entry?.let { put("url", it.url) }
        }
        val resp = runCatching { api.getPlayUrl(body) }
            .onFailure { _errorMsg.value = it.message ?: "播放地址获取失败" }.getOrNull() ?: return null
        val data = resp.data
        val play = data?.url?.takeIf { it.isNotBlank() }
            ?: return null.also { _errorMsg.value = resp.msg ?: "播放地址获取失败" }
        _uiState.update {
            // The choice may have changed while the request ran; then this answer is stale.
            if (it.activeSourceCode != source.sourceCode || it.activeNid != nid) return null
            it.copy(
                url = play,
                urlFetchedAt = System.currentTimeMillis(),
                currentEntry = (entry ?: VodChanPlayUrl(nid)).copy(
                    name = data.name ?: entry?.name.orEmpty(),
                    barrage = data.barrage ?: entry?.barrage,
                ),
            )
        }
        return play
    }

    /**
     * The play URL, fetched again when [force] and it is older than [maxAgeMs] (or when there is
     * none); null when it cannot be had.
     */
    suspend fun ensureFreshPlayUrl(maxAgeMs: Long = 0L, force: Boolean = false): String? {
        val s = _uiState.value
        val age = System.currentTimeMillis() - s.urlFetchedAt
        if (!s.url.isNullOrBlank() && !(force && age > maxAgeMs)) return s.url
        return fetchPlayUrl()
    }

    /** The key the resume seek is applied once for, and the position to resume at. */
    fun currentPlayKey(): Triple<Any?, Long, Long> {
        val s = _uiState.value
        val pos = s.historyPosition ?: 0L
        return Triple(s.currentVod?.vodId, pos, pos)
    }

    /**
     * Reads the saved position when none is chosen yet (opening the vod chooses the saved one, a
     * new episode or source starts at 0), if the history is of the episode and source now chosen.
     */
    fun loadHistoryPosition() {
        val s = _uiState.value
        if (s.historyPosition != null) return
        val id = s.currentVod?.vodId ?: return
        val saved = historyStore.find(id)
        val pos = saved?.takeIf { it.currEpisodeNid == s.activeNid && it.currSourceid == s.activeSourceCode }?.positionMs ?: 0L
        _uiState.update { it.copy(historyPosition = pos) }
    }

    /** Saves [positionMs] of the episode playing to the history. */
    fun recordHistoryPlaybackPosition(positionMs: Long) {
        val s = _uiState.value
        val vod = s.currentVod ?: return
        val id = vod.vodId?.takeIf { it.isNotEmpty() } ?: return
        val old = historyStore.find(id)
        historyStore.save(
            VodViewHistoryEntity(
                id = id, vodId = id, vodName = vod.vodName, vodType = vod.vodClass, vodPic = vod.vodPic,
                vodCoverThumb = vod.vodPic, vodStarring = vod.vodActor, vodDesc = vod.vodContent, vodYear = vod.vodYear,
                currEpisodeNid = s.activeNid, nidLabel = s.currentEntry?.name, currSourceid = s.activeSourceCode,
                positionMs = positionMs, durationMs = old?.durationMs,
            )
        )
    }

    private fun choose(sourceCode: String? = _uiState.value.activeSourceCode, nid: Int?) {
        _uiState.update {
            it.copy(activeSourceCode = sourceCode, activeNid = nid, historyPosition = 0L)
        }
        loadPlayUrl()
    }

    /** Switches to the source [sourceCode], keeping the episode number when the source has it. */
    fun onSource(sourceCode: String) {
        val s = _uiState.value
        val count = s.currentVod?.vodSources?.find { it.sourceCode == sourceCode }?.vodPlayList?.urls?.size ?: 0
        choose(sourceCode, (s.activeNid ?: 1).takeIf { it <= count } ?: 1)
    }

    /** Goes on to the next episode of the active source; false after the last one. */
    fun playNext(): Boolean {
        val s = _uiState.value
        val next = (s.activeNid ?: 1) + 1
        if (next > (s.activeSource?.vodPlayList?.urls?.size ?: 0)) return false
        choose(nid = next)
        return true
    }

    fun toggleFavor(detail: VodDetail) {
        val now = favorStore.toggle(detail)
        _uiState.update { s -> s.copy(currentVod = s.currentVod?.copy(isFavor = now)) }
    }

    fun onPlayerError(error: Throwable) {
        _errorMsg.value = error.message?.takeIf { it.isNotBlank() } ?: "播放出错"
    }

    fun clearError() {
        _errorMsg.value = null
    }
}
