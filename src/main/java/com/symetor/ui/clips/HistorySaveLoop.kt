/*
 * Turns player state into a once-per-second stream of playback progress and feeds it to
 * HistorySaveCollector, which writes the history entries; nothing is saved when the base entity
 * has no vod id.
 */
package com.symetor.ui.clips

import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import com.symetor.data.player.PlayerState
import com.symetor.persist.VodViewHistoryEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.sample

internal class HistorySaveLoop(
    private val positionMs: Long,
    private val durationMs: Long,
    private val vodBase: VodViewHistoryEntity,
    private val latestPlayerState: State<PlayerState?>,
    private val updateOrSaveToHistory: (VodViewHistoryEntity) -> Unit,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        println("history  positionMs = ${positionMs},durationMs=$durationMs")
        if (vodBase.vodId.isNullOrEmpty()) return
        // Missing state becomes 0, which the collector ignores, and repeated pairs are dropped;
        // sample then keeps at most the newest pair in each second.
        val flow = snapshotFlow {
            (latestPlayerState.value?.positionMs ?: 0L) to (latestPlayerState.value?.durationMs ?: 0L)
        }.distinctUntilChanged().sample(1000)
        val collector = HistorySaveCollector(
            vodBase = vodBase,
            updateOrSaveToHistory = updateOrSaveToHistory,
            latestPlayerState = latestPlayerState,
        )
        // Suspends for as long as the calling coroutine runs, because snapshotFlow does not
        // complete on its own.
        flow.collect(collector)
    }
}
