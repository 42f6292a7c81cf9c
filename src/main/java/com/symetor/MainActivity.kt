/*
 * Hosts the Compose UI: it applies the theme, provides two toast callbacks to the composition, and
 * shows each toast event published on EventBus while the content is composed.
 */
package com.symetor

import android.content.pm.ApplicationInfo
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import com.symetor.agent.Event
import com.symetor.agent.EventBus
import com.symetor.ui.clips.LocalToast
import com.symetor.ui.clips.LocalToastExceptDebug
import com.symetor.ui.pages.AppLayout
import com.symetor.ui.theme.Nb_mobileTheme
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint(ComponentActivity::class)
class MainActivity : Hilt_MainActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Wrapped in runOnUiThread so the callback can be called from any thread.
        val toast: (String) -> Unit = { msg -> runOnUiThread { Toast.makeText(this, msg, Toast.LENGTH_SHORT).show() } }
        val debuggable = applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
        // A debuggable build swallows these messages, so screens using LocalToastExceptDebug show
        // them only in non-debuggable builds.
        val toastExceptDebug: (String) -> Unit = if (debuggable) { _ -> } else toast
        setContent {
            Nb_mobileTheme {
                CompositionLocalProvider(LocalToast provides toast, LocalToastExceptDebug provides toastExceptDebug) {
                    // Toasts published from view-model code (e.g. a refused login) are shown here.
                    LaunchedEffect(Unit) {
                        // EventBus.events replays nothing, so a toast published while nothing
                        // collects here is lost.
                        EventBus.events.collect { if (it is Event.Toast) toast(it.message) }
                    }
                    AppLayout()
                }
            }
        }
    }
}
