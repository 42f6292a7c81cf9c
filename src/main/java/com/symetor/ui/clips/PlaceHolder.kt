/*
 * Two minimal composables: an indeterminate circular progress indicator, and a button that passes
 * its clicks straight to the caller's callback.
 */
package com.symetor.ui.clips

import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable

// -------------------- Placeholders --------------------

/** Loading spinner placeholder. */
@Composable
fun LoadingSpinner() {
    CircularProgressIndicator()
}

/** Retry button placeholder. */
@Composable
fun RetryButton(onClick: () -> Unit) {
    // The content lambda is empty, so the button shows no text or icon.
    Button(onClick = onClick) { }
}
