package com.symetor.ui.vm

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.symetor.data.vmodel.CategoryType
import com.symetor.data.vmodel.GenericResponse
import com.symetor.data.vmodel.TypePageData
import com.symetor.data.vmodel.VodSection
import com.symetor.rpc.ApiService
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** The home tabs (type list) and the data of each tab page, loaded once per tab or on refresh. */
@HiltViewModel
class TypedPagesScreenViewModel @Inject constructor(
    private val api: ApiService,
) : ViewModel() {

    /** Page 0: the banner carousel, the operation sections and the topics. */
    data class Type0PageData(
        val banner: VodSection? = null,
        val yunYing: List<VodSection>? = null,
        val topics: List<VodSection>? = null,
    )

    private companion object {
        // AppLayout refreshes the list on its own (activity-scoped) instance, while the home
        // destination reads it through its back stack entry's instance: the list is shared.
        val types = MutableStateFlow<List<CategoryType>>(emptyList())
        const val VOD_LIBRARY_ID = 1000
    }

    val typeList: StateFlow<List<CategoryType>> = types.asStateFlow()

    private val pagerLock = MutableStateFlow(false)
    val lockViewPager: StateFlow<Boolean> = pagerLock.asStateFlow()

    private val inFlight = MutableStateFlow(0)
    val isLoading: StateFlow<Boolean> =
        inFlight.map { it > 0 }.stateIn(viewModelScope, SharingStarted.Eagerly, false)

    private val type0 = MutableStateFlow(Type0PageData())
    val type0PageFlow: StateFlow<Type0PageData> = type0.asStateFlow()

    private val pages = ConcurrentHashMap<Int, MutableStateFlow<TypePageData>>()
    private val loaded: MutableSet<Int> = ConcurrentHashMap.newKeySet()

    fun setPagerLock(locked: Boolean) {
        pagerLock.value = locked
    }

    /** A failed load keeps the list it had. */
    fun refreshTypeList() {
        viewModelScope.launch {
            loading { fetch { api.getTypeList() }?.let { types.value = it } }
        }
    }

    fun getPageFlowByType(tid: Int): StateFlow<TypePageData> = pageOf(tid).asStateFlow()

    /** Loads the page of tab [tid] unless it already loaded; a failed load is tried again next time. */
    fun dynamicLoadCurrentTypePageData(tid: Int) {
        if (tid !in loaded) refresh(tid)
    }

    /** Reloads the page of tab [tid]; each failed call leaves its previous data. */
    fun refresh(tid: Int) {
        // The vod library (1000) loads its own list.
        if (tid == VOD_LIBRARY_ID) return
        viewModelScope.launch {
            val ok = loading {
                if (tid == 0) {
                    val banner = fetch { api.getType0RankBanner() }
                    banner?.let { b -> type0.update { it.copy(banner = b) } }
                    val yunYing = fetch { api.getType0RankHotHits() }
                    yunYing?.let { y -> type0.update { it.copy(yunYing = y) } }
                    val topics = fetch { api.getType0SpecialSubject() }
                    topics?.let { t -> type0.update { it.copy(topics = t) } }
                    banner != null && yunYing != null && topics != null
                } else {
                    fetch { api.getTypePage(tid) }?.also { pageOf(tid).value = it } != null
                }
            }
            if (ok) loaded += tid
        }
    }

    private fun pageOf(tid: Int) = pages.getOrPut(tid) { MutableStateFlow(TypePageData()) }

    /** The answer's data, or null when the call fails or the server refuses. */
    private suspend fun <T> fetch(call: suspend () -> GenericResponse<T>): T? = try {
        call().let { r -> r.data?.takeIf { r.code == 0 } }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        null
    }

    /** Runs [block] counted in [isLoading]. */
    private suspend fun <T> loading(block: suspend () -> T): T {
        inFlight.update { it + 1 }
        return try {
            block()
        } finally {
            inFlight.update { it - 1 }
        }
    }
}
