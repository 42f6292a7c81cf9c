/*
 * Shows a full-screen splash ad above the current screen and calls onFinished when no ad is
 * available, the ad is dismissed or it is clicked. The preload listener and the show listener both
 * do the same thing when an ad loads: raise the overlay's z-index and show the ATSplashAd held in
 * thirdSplashState inside the FrameLayout that AndroidView creates. That container reaches the
 * code through adContainerViewState, and setting it relaunches the effect that calls
 * App.SplashAds.tryShow. Back presses are swallowed while the layer is composed.
 */
package com.symetor.ui.ad

import android.app.Activity
import android.widget.FrameLayout
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.zIndex
import com.anythink.core.api.ATAdInfo
import com.anythink.core.api.ATShowConfig
import com.anythink.core.api.AdError
import com.anythink.splashad.api.ATSplashAd
import com.anythink.splashad.api.ATSplashAdEZListener
import com.anythink.splashad.api.ATSplashAdExtraInfo
import com.symetor.App
import com.symetor.ui.clips.DebouncedBackHandler
import com.symetor.ui.theme.lightAppBarTextColor

@Composable
fun SplashAdLayer(
    placementId: String,
    scenarioId: String = "launch",
    onFinished: () -> Unit,
) {
    // The cast fails if the composable is not hosted in an activity.
    val activity = LocalActivity.current as Activity
    val adContainerViewState = remember { mutableStateOf<FrameLayout?>(null) }
    // This is read during composition so the effect keyed on it restarts once the FrameLayout is
    // stored; on the first composition it is null.
    val adContainerView = adContainerViewState.value
    // Holds the ad created in tryShow's callback, which both listeners read when showing; it is
    // cleared on dispose.
    val thirdSplashState = remember { mutableStateOf<ATSplashAd?>(null) }
    // Starts at 0 and becomes 2 once any listener reports a load, lifting the overlay above its
    // siblings.
    val splashOverlayZIndex = remember { mutableFloatStateOf(0f) }

    // 预加载开屏广告
    LaunchedEffect(placementId) {
        // Keyed on placementId, so the preload runs again if the placement changes.
        App.SplashAds.preload(
            activity,
            placementId,
            object : ATSplashAdEZListener() {
                override fun onAdLoaded() {
                    splashOverlayZIndex.floatValue = 2f
                    if (!activity.isFinishing) {
                        // Shows nothing unless thirdSplashState already holds an ad that reports
                        // ready; otherwise the show listener below handles it.
                        thirdSplashState.value?.takeIf { it.isAdReady }?.let {
                            // Enters the scenario just before show, using the same scenarioId that
                            // goes into the show config.
                            ATSplashAd.entryAdScenario(placementId, scenarioId)
                            thirdSplashState.value?.show(
                                activity,
                                adContainerViewState.value,
                                null,
                                ATShowConfig.Builder().scenarioId(scenarioId).build()
                            )
                        }
                    }
                }

                override fun onNoAdError(adError: AdError?) {
                    println("adError---- $adError")
                    // 预加载失败时直接结束
                    onFinished()
                }

                override fun onAdDismiss(p0: ATAdInfo?, p1: ATSplashAdExtraInfo?) {
                    onFinished()
                }

                override fun onAdShow(p0: ATAdInfo?) {}
                // A click ends the layer the same way a dismissal does.
                override fun onAdClick(p0: ATAdInfo?) {
                    onFinished()
                }
            }
        )
    }

    // 系统返回：拦截返回键，不做处理
    DebouncedBackHandler(enabled = true) { }

    // 透明覆盖层：承载广告容器
    Box(
        modifier = Modifier
            .fillMaxSize()
            .zIndex(splashOverlayZIndex.floatValue)
            .background(Color.Transparent)
            .pointerInput(Unit) { /* 拦截指针事件，防止底部误点 */ }
    ) {
        // The factory runs once; storing the view in state triggers recomposition, and with it the
        // tryShow effect.
        AndroidView(factory = { ctx ->
            val view = FrameLayout(ctx).apply {
                setBackgroundColor(lightAppBarTextColor.toArgb())
            }
            adContainerViewState.value = view
            view
        }, modifier = Modifier.fillMaxSize())
    }
    // The first run finds the container null and skips; the run after the view is stored does the
    // work.
    LaunchedEffect(adContainerView) {
        adContainerViewState.value?.let { splashContainer ->
            App.SplashAds.tryShow(activity, splashContainer, placementId, scenarioId) {
                // The ad is stored before loadAd returns, so the onAdLoaded callback can find it
                // in the state and show it.
                thirdSplashState.value = ATSplashAd(
                    activity,
                    placementId,
                    object : ATSplashAdEZListener() {
                        override fun onAdLoaded() {
                            splashOverlayZIndex.floatValue = 2f
                            // activity 正在结束时不展示
                            if (!activity.isFinishing) {
                                thirdSplashState.value?.takeIf { it.isAdReady }?.let {
                                    ATSplashAd.entryAdScenario(placementId, scenarioId)
                                    thirdSplashState.value?.show(
                                        activity,
                                        adContainerViewState.value,
                                        null,
                                        ATShowConfig.Builder().scenarioId(scenarioId).build()
                                    )
                                }
                            }
                        }

                        override fun onNoAdError(adError: AdError?) {
                            println("adError---- $adError")
                            onFinished()
                        }

                        override fun onAdDismiss(p0: ATAdInfo?, p1: ATSplashAdExtraInfo?) {
                            onFinished()
                        }

                        override fun onAdShow(p0: ATAdInfo?) {}
                        override fun onAdClick(p0: ATAdInfo?) {
                            onFinished()
                        }
                    }
                ).apply {
                    // Sets tolerateTimeout to 3000 as a local extra before loadAd, so the value is
                    // in place when loading starts.
                    setLocalExtra(mapOf("tolerateTimeout" to 3000))
                    loadAd()
                }
            }
        }
    }

    // 销毁时清除广告引用
    DisposableEffect(Unit) {
        onDispose {
            // After this, a late onAdLoaded finds the state null and skips showing.
            thirdSplashState.value = null
        }
    }
}
