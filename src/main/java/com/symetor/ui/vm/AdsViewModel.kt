package com.symetor.ui.vm

import androidx.lifecycle.ViewModel
import com.symetor.persist.JsonPrefs
import dagger.hilt.android.lifecycle.HiltViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The day's playback permission. A rewarded ad (markPlayedToday) unlocks the rest of the day and is
 * kept in local storage; allow() unlocks this session's day only (an ad that could not be shown).
 */
@Singleton
class PlaybackGate @Inject constructor(private val prefs: JsonPrefs) {
    private var sessionDay: String? = null
    private val _allowedToday = MutableStateFlow(false)
    val allowedToday: StateFlow<Boolean> = _allowedToday.asStateFlow()

    init { refresh() }

    fun markPlayedToday() {
        prefs.put(KEY, today())
        refresh()
    }

    fun allow() {
        sessionDay = today()
        refresh()
    }

    /** Re-reads the permission, so it lapses when the day changes. */
    fun refresh() {
        val day = today()
        _allowedToday.value = prefs.get<String>(KEY) == day || sessionDay == day
    }

    private fun today(): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

    private companion object {
        const val KEY = "playback_rewarded_day"
    }
}

@HiltViewModel
class AdsViewModel @Inject constructor(private val gate: PlaybackGate) : ViewModel() {
    val allowedToday: StateFlow<Boolean> = gate.allowedToday

    fun markPlayedToday() = gate.markPlayedToday()

    fun allowToPlay() = gate.allow()
}
