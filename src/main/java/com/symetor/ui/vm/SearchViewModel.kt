package com.symetor.ui.vm

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.symetor.data.vmodel.GenericResponse
import com.symetor.data.vmodel.SuggestItem
import com.symetor.data.vmodel.VodBean
import com.symetor.rpc.ApiService
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.stateIn

/** One load: in progress, its data, or why it failed. */
data class Loaded<T>(val loading: Boolean = false, val data: T? = null, val error: String? = null)

/** The answer's data; a refusal (code != 0 or no data) throws with the server's reason. */
internal fun <T> GenericResponse<T>.dataOrThrow(): T =
    data?.takeIf { code == 0 } ?: throw IllegalStateException(msg ?: "加载失败")

internal fun <T> Flow<T>.asLoaded(): Flow<Loaded<T>> = map { Loaded(data = it) }
    .onStart { emit(Loaded(loading = true)) }
    .catch { emit(Loaded(error = it.message ?: "加载失败")) }

/** The search page: the hot list, suggestions for the typed text, and the results of a search. */
@OptIn(ExperimentalCoroutinesApi::class)
@HiltViewModel
class SearchViewModel @Inject constructor(private val api: ApiService) : ViewModel() {

    private val hotAttempt = MutableStateFlow(0)
    val vodHotFlow: StateFlow<Loaded<List<VodBean>>> = hotAttempt.flatMapLatest {
        flow { emit(api.getHotSearch().dataOrThrow().vodBeans.orEmpty()) }
            .onStart(logVodHotStart)
            .asLoaded()
    }.stateIn(viewModelScope, SharingStarted.Eagerly, Loaded(loading = true))

    private val text = MutableStateFlow("")
    val query: StateFlow<String> = text.asStateFlow()

    /** Suggestions for the typed text; a blank text asks for none. */
    val suggestions: StateFlow<List<SuggestItem>> = text.map { it.trim() }.distinctUntilChanged().mapLatest { w ->
        if (w.isEmpty()) emptyList() else try {
            api.getAssociate(w).dataOrThrow()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            emptyList()
        }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /** The word searched and the attempt number (a retry or a repeated search loads again). */
    private val submitted = MutableStateFlow<Pair<String, Int>?>(null)

    /** Results of the last search; null while none is made for the current text. */
    val results: StateFlow<Loaded<List<VodBean>>?> = submitted.flatMapLatest { s ->
        if (s == null) flowOf(null)
        else flow { emit(api.getSearch(mapOf("words" to s.first, "page" to "1")).dataOrThrow().list) }.asLoaded()
    }.stateIn(viewModelScope, SharingStarted.Eagerly, null)

    fun onQueryChange(value: String) {
        text.value = value
        if (submitted.value?.first != value.trim()) submitted.value = null
    }

    /** Searches [word] (the typed text by default); a blank word sends nothing. */
    fun search(word: String = text.value) {
        val w = word.trim()
        if (w.isEmpty()) return
        text.value = w
        submitted.value = w to (submitted.value?.second ?: 0) + 1
    }

    fun retrySearch() {
        submitted.value?.let { search(it.first) }
    }

    fun retryHot() {
        hotAttempt.value++
    }
}
