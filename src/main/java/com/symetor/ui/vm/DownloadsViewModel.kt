/*
 * Exposes the download store's list, and a per-vod view of it keyed by episode nid. observeVod
 * sets the id that vodDownloads filters by. vodDownloads is recomputed whenever the store list or
 * that id changes, and it starts as an empty map.
 */
package com.symetor.ui.vm

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.symetor.data.vmodel.Vod
import com.symetor.persist.DownloadEntity
import com.symetor.persist.DownloadStore
import com.symetor.ui.clips.Episode
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

@HiltViewModel
class DownloadsViewModel @Inject constructor(private val store: DownloadStore) : ViewModel() {
    /** Every download, newest first. */
    val items: StateFlow<List<DownloadEntity>> = store.items

    /**
     * Kept as a String because it is compared with DownloadEntity.vodId. It stays null until
     * observeVod is called.
     */
    private val observedVodId = MutableStateFlow<String?>(null)

    /** The downloads of the vod given to [observeVod] (the episodes sheet's download mode), by episode nid. */
    val vodDownloads: StateFlow<Map<Int, DownloadEntity>> =
        combine(store.items, observedVodId) { list, id -> list.filter { it.vodId == id }.associateBy { it.nid } }
            .stateIn(viewModelScope, SharingStarted.Eagerly, emptyMap())

    fun enqueue(vod: Vod, episode: Episode) = store.enqueue(vod, episode.nid, episode.name, episode.url)

    fun observeVod(vodId: Int) {
        // If two downloads share a nid, associateBy keeps the later one in the list.
        observedVodId.value = vodId.toString()
    }
}
