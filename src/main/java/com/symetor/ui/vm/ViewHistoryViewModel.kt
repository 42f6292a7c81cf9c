package com.symetor.ui.vm

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.symetor.persist.HistoryStore
import com.symetor.persist.VodViewHistoryEntity
import dagger.hilt.android.lifecycle.HiltViewModel
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import javax.inject.Inject

@HiltViewModel
class ViewHistoryViewModel @Inject constructor(private val store: HistoryStore) : ViewModel() {
    /** Watched vods, newest first. */
    val items: StateFlow<List<VodViewHistoryEntity>> = store.items.map { it.orEmpty() }
        .stateIn(viewModelScope, SharingStarted.Eagerly, store.items.value.orEmpty())

    fun updateOrSaveToHistory(entity: VodViewHistoryEntity) = store.save(entity)
}
