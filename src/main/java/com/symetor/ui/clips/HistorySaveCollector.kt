/*
 * Receives sampled (position, duration) pairs in milliseconds and, for each pair with both values
 * positive, saves a copy of the base history entity with that progress through the supplied
 * callback.
 */
package com.symetor.ui.clips

import androidx.compose.runtime.State
import com.symetor.data.player.PlayerState
import com.symetor.persist.VodViewHistoryEntity
import kotlinx.coroutines.flow.FlowCollector

internal class HistorySaveCollector(
    private val vodBase: VodViewHistoryEntity,
    private val updateOrSaveToHistory: (VodViewHistoryEntity) -> Unit,
    private val latestPlayerState: State<PlayerState?>,
) : FlowCollector<Pair<Long, Long>> {

    override suspend fun emit(value: Pair<Long, Long>) {
        val (positionMs, durationMs) = value
        // Skips pairs such as (0, 60000) that come before playback starts or when no player state
        // exists.
        if (durationMs > 0 && positionMs > 0) {
            println("history saving positionMs = ${latestPlayerState.value?.positionMs}")
            val updatedEntity = vodBase.copy(positionMs = positionMs, durationMs = durationMs)
            updateOrSaveToHistory(updatedEntity)
        }
    }
}
