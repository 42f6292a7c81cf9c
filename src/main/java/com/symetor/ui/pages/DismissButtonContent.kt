package com.symetor.ui.pages

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.DismissButtonContent(onDismiss: () -> Unit) {
    // Label comes from dismissButtonLabel; clicking only invokes onDismiss.
    TextButton(
        onClick = onDismiss,
        content = dismissButtonLabel
    )
}
