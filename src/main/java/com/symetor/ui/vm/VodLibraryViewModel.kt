package com.symetor.ui.vm

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import androidx.paging.PagingSource
import androidx.paging.PagingState
import androidx.paging.cachedIn
import com.symetor.data.vmodel.SearchVodRequest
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
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import unnamed.FilterableTyped
import unnamed.QueryState

/** The vod library: the filter rows, the chosen filters and the paged list they select. */
@OptIn(ExperimentalCoroutinesApi::class)
@HiltViewModel
class VodLibraryViewModel @Inject constructor(private val api: ApiService) : ViewModel() {

    private val filtersAttempt = MutableStateFlow(0)
    private val filterList = filtersAttempt.flatMapLatest {
        flow { emit(api.getVodFilterList().dataOrThrow()) }.asLoaded()
    }.stateIn(viewModelScope, SharingStarted.Eagerly, Loaded(loading = true))

    private val request = MutableStateFlow(SearchVodRequest())
    val query: StateFlow<SearchVodRequest> = request.asStateFlow()
    private var preselected = false

    /** The category row, then the chosen category's rows; null until the filter list loads. */
    val types: StateFlow<List<FilterableTyped>?> = combine(filterList, request) { list, q ->
        val cats = list.data ?: return@combine null
        val catRow = FilterableTyped(TID, "分类", listOf(FilterableTyped.Item("全部", "")) +
            cats.map { FilterableTyped.Item(it.typeName, it.typeId.toString()) })
        listOf(catRow) + cats.find { it.typeId == q.tid }?.filters.orEmpty()
    }.stateIn(viewModelScope, SharingStarted.Eagerly, null)

    val vods: Flow<PagingData<VodBean>> = request.flatMapLatest { q ->
        Pager(PagingConfig(pageSize = q.limit, initialLoadSize = q.limit, enablePlaceholders = false)) {
            VodLibraryPagingSource(api, q)
        }.flow
    }.cachedIn(viewModelScope)

    /** The route's tid and class, taken once: later choices are the user's. */
    fun preselect(state: QueryState) {
        if (preselected) return
        preselected = true
        request.value = SearchVodRequest(tid = state.tid, vodClass = state.vodClass?.ifEmpty { null })
    }

    /** Sets filter [key] to [value] ("" for all); another category drops the previous one's filters. */
    fun select(key: String, value: String) {
        val v = value.ifEmpty { null }
        request.update { q ->
            when (key) {
                TID -> SearchVodRequest(tid = v?.toIntOrNull(), by = q.by)
                "class" -> q.copy(vodClass = v)
                "area" -> q.copy(area = v)
                "year" -> q.copy(year = v)
                "lang" -> q.copy(lang = v)
                "by" -> q.copy(by = v)
                else -> q
            }
        }
    }

    fun selected(q: SearchVodRequest, key: String): String = when (key) {
        TID -> q.tid?.toString()
        "class" -> q.vodClass
        "area" -> q.area
        "year" -> q.year
        "lang" -> q.lang
        "by" -> q.by
        else -> null
    }.orEmpty()

    /** Loads the filter list again if it failed. */
    fun reloadFiltersIfFailed() {
        if (filterList.value.error != null) filtersAttempt.value++
    }

    private companion object {
        const val TID = "tid"
    }
}

/** Pages of vod/list for [query]; pages count from 1 and the last is the answer's pageCount. */
class VodLibraryPagingSource(
    private val api: ApiService,
    private val query: SearchVodRequest,
) : PagingSource<Int, VodBean>() {
    override suspend fun load(params: LoadParams<Int>): LoadResult<Int, VodBean> = try {
        val page = params.key ?: 1
        val data = api.getTagVideoList(query.copy(page = page).toFieldMap()).dataOrThrow()
        LoadResult.Page(
            data = data.list,
            prevKey = if (page > 1) page - 1 else null,
            nextKey = if (page < data.pageCount && data.list.isNotEmpty()) page + 1 else null,
        )
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        LoadResult.Error(e)
    }

    override fun getRefreshKey(state: PagingState<Int, VodBean>): Int? = null
}
