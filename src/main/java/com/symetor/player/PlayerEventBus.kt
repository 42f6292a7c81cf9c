package com.symetor.player

import com.symetor.data.player.PlayerOneShot
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/** Carries the players' one-shot events to the view model and the screen. */
class PlayerEventBus {
    private val _events = MutableSharedFlow<PlayerOneShot>(extraBufferCapacity = 64)
    val events: SharedFlow<PlayerOneShot> = _events.asSharedFlow()

    fun emit(event: PlayerOneShot) {
        _events.tryEmit(event)
    }
}
