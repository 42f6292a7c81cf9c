/*
 * A text button that toggles loginModeState on each tap; its icon and label come from
 * LoginModeButtonContent.
 */
package com.symetor.ui.pages

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun LoginModeButton(loginModeState: MutableState<Boolean>) {
    // Has no remember keys, so the lambda keeps the state object from the first composition.
    val onClick = remember { { loginModeState.value = !loginModeState.value } }
    TextButton(
        onClick = onClick,
        content = { LoginModeButtonContent(loginModeState) }
    )
}
