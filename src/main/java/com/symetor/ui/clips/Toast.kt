package com.symetor.ui.clips

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/** Shows a toast with the given text; the launcher activity provides it. */
val LocalToast: ProvidableCompositionLocal<(String) -> Unit> = staticCompositionLocalOf { {} }

/** Like [LocalToast], but the activity makes it a no-op in debug builds. */
val LocalToastExceptDebug: ProvidableCompositionLocal<(String) -> Unit> = staticCompositionLocalOf { {} }
