package com.symetor.persist

import kotlinx.coroutines.flow.StateFlow
import javax.inject.Inject
import javax.inject.Singleton

/** The watch history in [JsonPrefs]: one entry per vodId, newest first. */
@Singleton
class HistoryStore @Inject constructor(private val prefs: JsonPrefs) {
    val items: StateFlow<List<VodViewHistoryEntity>?> = prefs.flow<List<VodViewHistoryEntity>>(KEY)

    /** Puts [entity] first, replacing the entry with the same vodId; entries without a vodId are not kept. */
    @Synchronized
    fun save(entity: VodViewHistoryEntity) {
        val vodId = entity.vodId?.takeIf { it.isNotEmpty() } ?: return
        val rest = prefs.get<List<VodViewHistoryEntity>>(KEY).orEmpty().filter { it.vodId != vodId }
        prefs.put(KEY, listOf(entity) + rest)
    }

    /** The saved entry of [vodId], e.g. to resume at its positionMs. */
    fun find(vodId: String): VodViewHistoryEntity? = items.value?.firstOrNull { it.vodId == vodId }

    private companion object {
        const val KEY = "view_history"
    }
}
