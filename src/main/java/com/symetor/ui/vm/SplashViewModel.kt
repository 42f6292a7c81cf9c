/*
 * Does the start-up work when it is constructed. It marks the shared ApplicationStatePrepared
 * state Loading, ensures the token, sends the start-up log, then sets Success or Failure.
 * advEnabled mirrors that shared state and is true only on Success.
 */
package com.symetor.ui.vm

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.symetor.agent.ApplicationStatePrepared
import com.symetor.agent.SharedStat
import com.symetor.repository.TokenRepository
import com.symetor.rpc.ApiService
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import okhttp3.HttpUrl.Companion.toHttpUrl

/** Runs the start-up work (token, start-up log); the splash ad is enabled once it succeeded. */
@HiltViewModel
class SplashViewModel @Inject constructor(
    private val api: ApiService,
    private val tokenRepository: TokenRepository,
) : ViewModel() {

    init {
        viewModelScope.launch {
            ApplicationStatePrepared.state.value = SharedStat.Loading
            // An exception from either step yields Failure. If ensureToken throws, the log is not
            // sent.
            ApplicationStatePrepared.state.value = runCatching {
                // No token is the app's unsigned path, not a failure.
                tokenRepository.ensureToken()
                // LogPath is resolved against BASE_URL by standard URL resolution rules.
                api.log(ApiService.BASE_URL.toHttpUrl().resolve(ApiService.LogPath).toString())
            }.fold({ SharedStat.Success }, { SharedStat.Failure })
        }
    }

    /**
     * Starts as false. Because the state is shared, a result set elsewhere also shows here.
     */
    val advEnabled: StateFlow<Boolean> = ApplicationStatePrepared.state
        .map { it == SharedStat.Success }
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)
}
