/*
 * Shows a centered, full-width large title whose text follows loginModeState.
 */
package com.symetor.ui.pages

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import com.symetor.ui.theme.typographic

@Composable
internal fun LoginModeTitle(loginModeState: MutableState<Boolean>) {
    // True shows 登录 and false shows 注册; reading value here recomposes the title whenever the mode
    // flips.
    Text(
        text = if (loginModeState.value) "登录" else "注册",
        modifier = Modifier.fillMaxWidth(),
        textAlign = TextAlign.Center,
        style = typographic.titleLarge
    )
}
