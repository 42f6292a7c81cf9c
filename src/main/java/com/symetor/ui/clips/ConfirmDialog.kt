/*
 * Shows a two-button confirmation dialog; dismissing it from outside the buttons calls onCancel,
 * the same as the cancel button.
 */
package com.symetor.ui.clips

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

@Composable
fun ConfirmDialog(
    title: String,
    text: String,
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
    confirmText: String = "确定",
    cancelText: String = "取消",
) {
    // Neither button closes the dialog; the caller stops showing it from onConfirm or onCancel.
    AlertDialog(
        onDismissRequest = onCancel,
        title = { Text(title) },
        text = { Text(text) },
        confirmButton = { TextButton(onClick = onConfirm) { Text(confirmText) } },
        dismissButton = { TextButton(onClick = onCancel) { Text(cancelText) } },
    )
}
