/*
 * Stateless placeholders for loading, error and empty states, which callers overlay or swap in
 * according to their own flags. None of them keeps state, and retry or refresh only call back to
 * the caller.
 */
package com.symetor.ui.clips

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.nb_android.R

/** [content] with a progress indicator over it while [loading]. */
@Composable
fun LoadingBox(loading: Boolean, content: @Composable () -> Unit) {
    Box(contentAlignment = Alignment.Center) {
        content()
        // The indicator is drawn after content so it sits on top, while content stays composed and
        // visible under it during loading.
        if (loading) CircularProgressIndicator()
    }
}

@Composable
fun LoadingRow() {
    Row(Modifier.fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.Center) {
        CircularProgressIndicator(Modifier.size(24.dp))
    }
}

@Composable
fun ErrorView(message: String, onRetry: () -> Unit) {
    Column(
        Modifier.fillMaxWidth().padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(message)
        // Retry only calls onRetry; the message stays until the caller replaces this view.
        TextButton(onClick = onRetry) { Text("重试") }
    }
}

/** The empty picture when [isEmpty], else [content]. */
@Composable
fun EmptyBoxWith(isEmpty: Boolean, content: @Composable () -> Unit) {
    // When isEmpty is true, content is not composed at all, so its remembered state is dropped and
    // rebuilt once the flag turns false.
    if (isEmpty) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Image(painterResource(R.drawable.utility_empty), contentDescription = "暂无内容", Modifier.size(120.dp))
        }
    } else {
        content()
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EnhancedPullRefreshLoad(
    modifier: Modifier = Modifier,
    isLoading: Boolean,
    onRefresh: () -> Unit,
    content: @Composable () -> Unit,
) {
    // isLoading drives the refresh indicator directly, so the caller has to set it true on
    // onRefresh and false when done, or the indicator never shows or never hides.
    PullToRefreshBox(isRefreshing = isLoading, onRefresh = onRefresh, modifier = modifier) {
        content()
    }
}
