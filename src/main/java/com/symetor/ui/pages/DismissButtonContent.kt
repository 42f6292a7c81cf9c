/*
 * Renders a text button showing an X icon that calls onDismiss when tapped.
 */
package com.symetor.ui.pages

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import compose.icons.TablerIcons
import compose.icons.tablericons.X

/**
 * A single top-level lambda, so each call passes the same content instance.
 */
internal val dismissButtonLabel: @Composable RowScope.() -> Unit = { Icon(TablerIcons.X, contentDescription = "关闭") }

@Composable
internal fun RowScope.DismissButtonContent(onDismiss: () -> Unit) {
    TextButton(
        onClick = onDismiss,
        content = dismissButtonLabel
    )
}
