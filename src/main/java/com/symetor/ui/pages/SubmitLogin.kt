package com.symetor.ui.pages

import androidx.compose.runtime.MutableState
import com.symetor.agent.Event
import com.symetor.agent.EventBus
import kotlinx.coroutines.CancellationException

internal suspend fun submitLogin(
    onLogin: suspend (String, String) -> Unit,
    onDismiss: () -> Unit,
    onRegistry: suspend (String, String) -> Unit,
    loadingState: MutableState<Boolean>,
    loginModeState: MutableState<Boolean>,
    userNameState: MutableState<String>,
    userPwdState: MutableState<String>
) {
    loadingState.value = true
    try {
        if (loginModeState.value) {
            onLogin(userNameState.value, userPwdState.value)
            onDismiss()
        } else {
            onRegistry(userNameState.value, userPwdState.value)
            // After registering, switch to login mode instead of closing
            loginModeState.value = true
        }
    } catch (error: Throwable) {
        // A cancelled call is passed on; failures become a toast with fallback text, and
        // onDismiss is not called.
        if (error is CancellationException) throw error
        EventBus.publish(Event.Toast(error.message ?: "操作失败"))
    } finally {
        // Cleared on success and failure so the form is usable again.
        loadingState.value = false
    }
}
