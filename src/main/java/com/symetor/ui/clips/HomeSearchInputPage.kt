/*
 * Forwards to SearchInputPageContent, so the input page is shown by invoking this object.
 */
package com.symetor.ui.clips

import androidx.compose.runtime.Composable

internal object HomeSearchInputPage {
    @Composable
    operator fun invoke() {
        SearchInputPageContent()
    }
}
