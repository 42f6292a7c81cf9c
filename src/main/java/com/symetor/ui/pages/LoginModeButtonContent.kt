/*
 * Fills the mode-switch button with a decorative icon and a label read from loginModeState.
 */
package com.symetor.ui.pages

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.nb_android.R

@Composable
internal fun RowScope.LoginModeButtonContent(loginModeState: MutableState<Boolean>) {
    // A null contentDescription marks the icon as decorative, so the text carries the meaning.
    Icon(
        painter = painterResource(R.drawable.iconloginchange),
        contentDescription = null
    )
    // Label names the mode the button switches to
    Text(
        text = if (!loginModeState.value) "登录" else "注册",
        modifier = Modifier.padding(start = 4.dp)
    )
}
