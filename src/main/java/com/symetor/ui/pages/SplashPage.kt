/*
 * Runs the app's splash screen. SplashScreen watches the shared start-up state and network
 * connectivity, toasts when offline, and chooses when to call onClose: on failure, on success
 * while offline, or when the ad layer reports it is done. A remembered hasNavigated flag lets that
 * exit run only once for the screen. BaseSplash and AppBanner show the app name, version and logo.
 * ADUnitView wraps a bare FrameLayout that is handed to a callback so ad views can be attached to
 * it.
 */
package com.symetor.ui.pages

import android.content.Context
import android.content.res.Configuration
import android.view.View
import android.widget.FrameLayout
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.paint
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.zIndex
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import com.nb_android.R
import com.symetor.agent.ApplicationStatePrepared
import com.symetor.agent.SharedStat
import com.symetor.extension.NetworkMonitor
import com.symetor.extension.getVersionName
import com.symetor.ui.ad.SplashAdLayer
import com.symetor.ui.clips.LocalToast
import com.symetor.ui.theme.typographic
import com.symetor.ui.vm.SplashViewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun SplashScreen(
    modifier: Modifier = Modifier,
    onClose: () -> Unit = {},
    model: SplashViewModel = hiltViewModel()
) {
    //提示信息
    val state by ApplicationStatePrepared.state.collectAsState()
    var tipsText by remember { mutableStateOf("") }
    // Maps the start-up state to a tip: Loading gives the initialising text, Success gives the
    // finished text, and any other state, Failure included, gives the check-network text.
    LaunchedEffect(state) {
        if (state == SharedStat.Loading) {
            tipsText = "正在初始化核心，请稍后"
        } else if (state == SharedStat.Success) {
            tipsText = "加载完成，即将进入应用"
        } else {
            tipsText = "请检查网络，或稍后重试"
        }
    }

    val scope = rememberCoroutineScope()
    var hasNavigated by remember { mutableStateOf(false) }
    val context = LocalContext.current
    val showToast = LocalToast.current
    // Remembered, so one monitor is created for this composition rather than one on every
    // recomposition.
    val monitor = remember { NetworkMonitor(context) }
    // The initial value of true keeps the screen from treating itself as offline before the
    // monitor's first value arrives, so no toast or early exit fires at start.
    val isConnected by monitor.isConnected().observeAsState(true)

    // Keyed on connectivity, so the toast shows each time the connection changes to lost, not on
    // every recomposition.
    LaunchedEffect(isConnected) {
        if (!isConnected) {
            showToast("请检查网络")
        }
    }

    val advEnabled by model.advEnabled.collectAsState()

    // Navigates only once; later calls are ignored
    fun goNext(delayed: Boolean = false) {
        // The flag is set at once, before the coroutine starts, so a second call in the same frame
        // is dropped even before onClose has run.
        if (hasNavigated) return
        hasNavigated = true
        scope.launch {
            if (delayed) {
                // Only the path from the state effect waits 100 ms; the ad layer's callback passes
                // false and closes without waiting.
                delay(100)
            }
            onClose()
        }
    }

    // The ad layer ends the splash only while ads are on (start-up succeeded) and the device is
    // connected; otherwise the splash ends here once start-up is over.
    LaunchedEffect(state, isConnected) {
        // Example: Success while offline calls goNext(true); Success while online does nothing
        // here and leaves the exit to the ad layer; Loading does nothing.
        if (state == SharedStat.Failure || (state == SharedStat.Success && !isConnected)) goNext(true)
    }

    Scaffold(
        containerColor = Color.Transparent,
        contentWindowInsets = WindowInsets(0, 0, 0, 0)
    ) {
        Box(
            modifier
                .fillMaxSize()
                .background(Color.Black)
        ) {
            // Covers the whole black box with the start-up drawable, stretched by FillBounds to
            // the box's exact size without keeping its aspect ratio.
            Box(
                modifier
                    .matchParentSize()
                    .zIndex(1f)
                    .paint(
                        painterResource(id = R.drawable.ad_startup),
                        contentScale = ContentScale.FillBounds
                    )
            ) {
            }
            //广告层
            if (advEnabled && isConnected) {
                // Composed only while ads are enabled and the device is connected; if either turns
                // false, the layer leaves the composition.
                SplashAdLayer("SPLASH_PLACEMENT_ID") {
                    goNext(false)
                }
            }
        }
    }
}

@ComponentPreviews
@Composable
fun BaseSplash(reason: String = "正在启动中...") {
    //版本信息
    val context = LocalContext.current
    // Read again on each composition of this preview component, together with the app name below.
    val versionName = getVersionName(context)
    val appName = context.getString(R.string.app_name)

    Box(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier
                .align(Alignment.Center)
                .alpha(0f).padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Image(
                painter = painterResource(id = R.drawable.me_icon_website),
                contentDescription = "Logo",
                modifier = Modifier.height(72.dp)
            )

            //标题
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = appName,
                color = Color.White.copy(alpha = 0.7f),
                textAlign = TextAlign.Center,
            )

            //加载提示
            Spacer(modifier = Modifier.height(36.dp))
            Text(
                text = reason,
                color = Color.White.copy(alpha = 0.7f),
                textAlign = TextAlign.Center,
            )
        }

        //版本信息
        Text(
            text ="版本号: $versionName | $appName  YSAAA" ,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(16.dp),
            color = Color.White.copy(alpha = 0.5f),
            textAlign = TextAlign.Center
        )
    }
}

@ComponentPreviews
@Composable
fun AppBanner(modifier: Modifier = Modifier, subTitle: String = "") {
    //版本信息
    val context = LocalContext.current
    val versionName = getVersionName(context)
    val appName = context.getString(R.string.app_name)
    Row(
        modifier = modifier
            .padding(12.dp)
            .wrapContentHeight()
            .wrapContentWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Image(
            painter = painterResource(id = R.drawable.me_icon_website),
            contentDescription = "Logo",
            modifier = Modifier.size(52.dp),
            contentScale = ContentScale.Fit
        )
        Column(
            modifier = Modifier.weight(1f)
        ) {
            Text(
                text = appName,
                color = Color.Black,
                style = typographic.titleMedium,
            )
            // An empty or whitespace-only subtitle falls back to the version line; for example ""
            // shows the version, while "Settings" is shown as given.
            val sub = subTitle.ifBlank { "版本号: $versionName |  YSAAA" }
            Text(
                text = sub,
                color = Color.Black,
                style = typographic.titleSmall
            )
        }
    }
}

@Composable
fun ADUnitView(
    modifier: Modifier = Modifier,
    onViewReady: (View) -> Unit,
) {
    // Keyed on onViewReady, so the factory lambda is rebuilt only when the callback changes;
    // AndroidView calls the factory when it creates the view.
    val factory = remember(onViewReady) {
        { ctx: Context ->
            val ad = FrameLayout(ctx)
            // The frame does not take clicks or focus itself, so it does not handle touch or key
            // events on its own behalf; views attached to it are not affected by these flags.
            ad.isClickable = false
            ad.isFocusable = false
            // The callback receives the frame before it is returned to AndroidView, so callers can
            // attach content to it before it is laid out.
            onViewReady(ad)
            ad
        }
    }

    AndroidView(
        factory = factory,
        modifier = modifier
    )
}

//for auto-preview
@Composable @ComponentPreviews
fun PreviewBaseSplash() { BaseSplash() }

//for splash ad
@Composable
fun SplashAd(onEmitStateChange: (Boolean)->Unit) {

}

/** Multi-preview of a component in light and dark. */
@Preview(name = "light")
@Preview(name = "dark", uiMode = Configuration.UI_MODE_NIGHT_YES)
annotation class ComponentPreviews
