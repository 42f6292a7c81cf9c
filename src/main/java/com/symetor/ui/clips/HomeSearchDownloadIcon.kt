/*
 * Draws the download drawable as an image fixed at 28 dp with a description for screen readers,
 * and callers invoke the object directly as a composable.
 */
package com.symetor.ui.clips

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.nb_android.R

internal object HomeSearchDownloadIcon {
    @Composable
    operator fun invoke() {
        Image(
            painterResource(R.drawable.home_download),
            contentDescription = "下载",
            modifier = Modifier.size(28.dp)
        )
    }
}
