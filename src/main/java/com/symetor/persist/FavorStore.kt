package com.symetor.persist

import com.symetor.data.vmodel.VodDetail
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.Serializable

@Serializable
data class FavorEntity(val vodId: String, val vodName: String? = null, val vodPic: String? = null)

/** The favourite vods, newest first, kept in local storage. */
@Singleton
class FavorStore @Inject constructor(private val prefs: JsonPrefs) {
    private val _items = MutableStateFlow(prefs.get<List<FavorEntity>>(KEY) ?: emptyList())
    val items: StateFlow<List<FavorEntity>> = _items.asStateFlow()

    fun isFavor(vodId: String?): Boolean = vodId != null && _items.value.any { it.vodId == vodId }

    /** Adds the vod, or removes it when it already is a favourite; returns whether it now is one. */
    fun toggle(detail: VodDetail): Boolean {
        val id = detail.vodId ?: return false
        val now = !isFavor(id)
        val list = if (now) listOf(FavorEntity(id, detail.vodName, detail.vodPic)) + _items.value
        else _items.value.filterNot { it.vodId == id }
        prefs.put(KEY, list)
        _items.value = list
        return now
    }

    private companion object {
        const val KEY = "favor_items"
    }
}
