/*
 * Shows a full-screen black loading screen while a rewarded video ad from the AnyThink SDK is
 * created, loaded and shown over the current activity. One launched effect builds the ad, attaches
 * the user id and custom data as local extras, and registers a listener whose callbacks drive the
 * rest. A successful load leads to show, while load failure, play failure and close end the flow
 * through onFinished. Playback events are sent to the app's track log with a numeric category. The
 * ad object is held in composition state and dropped when the layer is disposed.
 */
package com.symetor.ui.ad

import android.app.Activity
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.anythink.core.api.ATAdInfo
import com.anythink.core.api.ATShowConfig
import com.anythink.core.api.AdError
import com.anythink.rewardvideo.api.ATRewardVideoAd
import com.anythink.rewardvideo.api.ATRewardVideoListener
import com.symetor.App
import com.symetor.agent.ApiConfig
import com.symetor.ui.clips.DebouncedBackHandler
import com.symetor.ui.theme.contentPadding
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Composable
fun RewardAdLayer(
    placementId: String,
    scenarioId: String = "reward",
    userId: String = ApiConfig.APP_ID,
    userData: String = "",
    onReward: (ATAdInfo) -> Unit = {},
    onClosed: () -> Unit = {}, onFinished: () -> Unit,
) {
    // Must be composed inside an Activity, or this cast throws.
    val activity = LocalActivity.current as Activity
    var instance: ATRewardVideoAd? by remember {
        mutableStateOf(null)
    }
    val scope = rememberCoroutineScope()
    // A non-numeric id such as "abc" gives null and "42" gives 42. Only this parsed value goes to
    // tracking, while the raw string goes into the ad extras.
    val uid = remember(userId) {
        userId.toIntOrNull()
    }
    // Remembered with its inputs so every listener callback shares one lambda bound to the current
    // scope, placement and uid.
    val trackLog: (Int, ATAdInfo?) -> Unit = remember(scope, placementId, uid) {
        { cate: Int, info: ATAdInfo? ->
            // Undispatched, so the log is handed to the app before this layer (and scope) can leave.
            scope.launch(Dispatchers.IO, start = CoroutineStart.UNDISPATCHED) {
                App.app.sendTrackLog(cate, placementId, "2", info?.showId, uid)
            }
        }
    }
    // The handler is enabled with an empty onBack, so this layer takes no action on back presses.
    DebouncedBackHandler(true, onBack = {})
    PreviewLoading()
    // Keyed on Unit, so the ad is built and loaded once per entry into composition. The listener
    // keeps the parameters and callbacks captured at that moment, and later changes are ignored.
    LaunchedEffect(Unit) {
        val ad = ATRewardVideoAd(activity, placementId).also { instance = it }
        ad.setLocalExtra(
            mapOf(
                "user_id" to userId,
                "user_custom_data" to userData
            )
        )
        // All listener callbacks share this flag, so onFinished runs at most once whichever of
        // load, failure or close reports first.
        var isFinished = false
        ad.setAdListener(object : ATRewardVideoListener {
            override fun onRewardedVideoAdLoaded() {
                // If the activity is finishing or the ad is not ready when load completes, nothing
                // is shown and the flow ends at once.
                if (!activity.isFinishing && ad.isAdReady) {
                    ad.show(
                        activity,
                        ATShowConfig.Builder().scenarioId(scenarioId).build()
                    )
                } else if (!isFinished) {
                    isFinished = true
                    onFinished()
                }
            }

            override fun onRewardedVideoAdFailed(adError: AdError?) {
                // No ad has been shown yet, so there is no info and no showId is logged.
                trackLog(14, null)
                if (!isFinished) {
                    isFinished = true
                    onFinished()
                }
            }

            override fun onRewardedVideoAdPlayStart(adInfo: ATAdInfo) {
                trackLog(10, adInfo)
            }

            override fun onRewardedVideoAdPlayEnd(adInfo: ATAdInfo) {
                trackLog(11, adInfo)
                onReward(adInfo)
            }

            override fun onRewardedVideoAdPlayFailed(adError: AdError?, adInfo: ATAdInfo?) {
                trackLog(14, adInfo)
                if (!isFinished) {
                    isFinished = true
                    onFinished()
                }
            }

            // onFinished is skipped if an earlier failure already fired it, but onClosed always
            // runs afterwards.
            override fun onRewardedVideoAdClosed(adInfo: ATAdInfo) {
                if (!isFinished) {
                    isFinished = true
                    onFinished()
                }
                onClosed()
            }

            override fun onRewardedVideoAdPlayClicked(adInfo: ATAdInfo) {
                trackLog(12, adInfo)
                onReward(adInfo)
            }

            override fun onReward(adInfo: ATAdInfo) {
                trackLog(13, adInfo)
                onReward(adInfo)
            }
        })
        ad.load()

    }
    // Only clears the remembered reference when the layer leaves composition.
    DisposableEffect(Unit) {
        onDispose {
            instance = null
        }
    }
}

/**
 * Black full-screen backdrop with a centred spinner and text, spaced by half of contentPadding.
 */
@Composable
fun PreviewLoading() {
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black), contentAlignment = Alignment.Center) {
        Column(
            modifier = Modifier.wrapContentSize().align(Alignment.Center),
            verticalArrangement = Arrangement.spacedBy(contentPadding / 2),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            CircularProgressIndicator()
            Text("加载中，请稍后", color = Color.White)
        }
    }

}
