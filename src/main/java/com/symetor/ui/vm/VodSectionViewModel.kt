package com.symetor.ui.vm

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.symetor.data.vmodel.VodSection
import com.symetor.rpc.ApiService
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.stateIn

/** A topic page: one rank with its vods (rank/detail). */
@OptIn(ExperimentalCoroutinesApi::class)
@HiltViewModel
class VodSectionViewModel @Inject constructor(private val api: ApiService) : ViewModel() {
    /** The rank asked for and the attempt number. */
    private val request = MutableStateFlow<Pair<Int, Int>?>(null)

    val section: StateFlow<Loaded<VodSection>> = request.filterNotNull().flatMapLatest { (rankId, _) ->
        flow { emit(api.getRankDetail(rankId).dataOrThrow()) }.asLoaded()
    }.stateIn(viewModelScope, SharingStarted.Eagerly, Loaded(loading = true))

    fun load(rankId: Int) {
        if (request.value?.first != rankId) request.value = rankId to 0
    }

    fun retry() {
        request.value?.let { (id, n) -> request.value = id to n + 1 }
    }
}
