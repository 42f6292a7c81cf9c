package com.symetor.agent

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

sealed class Event {
    data class Toast(val message: String) : Event()
}

/** App-wide events; the launcher activity collects [events] and shows each toast. */
object EventBus {
    private val _events = MutableSharedFlow<Event>(extraBufferCapacity = 16)
    val events: SharedFlow<Event> = _events.asSharedFlow()
    suspend fun publish(event: Event) = _events.emit(event)
}

enum class SharedStat { Loading, Success, Failure }

/** Start-up state shown by the splash screen; set by whoever runs the start-up work. */
object ApplicationStatePrepared {
    val state = MutableStateFlow(SharedStat.Loading)
}

/** Arguments of the vod page. */
data class VodQuery(val id: String, val tid: Int? = null, val position: Long? = null)
