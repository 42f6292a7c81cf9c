/*
 * Shows a TopOn banner in Compose by wrapping an ATBannerView in a FrameLayout. The remembered
 * factory sets the placement and user extras, attaches a listener that reports each callback to
 * onEvent as a short string, and starts loading; onRelease destroys the banner when the view
 * leaves composition.
 */
package com.symetor.ui.ad

import android.content.Context
import android.widget.FrameLayout
import androidx.activity.compose.LocalActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.anythink.banner.api.ATBannerListener
import com.anythink.banner.api.ATBannerView
import com.anythink.core.api.ATAdInfo
import com.anythink.core.api.AdError

/**
 * TopOn Banner 广告（用户ID/自定义数据），事件回调到[onEvent]。
 */
@Composable
fun BannerAdView(
    placementId: String,
    modifier: Modifier = Modifier,
    userId: String = "",
    customData: String = "",
    onEvent: (String) -> Unit = {}
) {
    val lifecycleOwner = LocalLifecycleOwner.current
    val activity = LocalActivity.current

    // Keyed on all four inputs, so a new onEvent lambda on each recomposition also builds a new
    // factory.
    val factory = remember(placementId, userId, customData, onEvent) {
        { ctx: Context ->
            val container = FrameLayout(ctx)
            val bannerView = ATBannerView(ctx)

            bannerView.setPlacementId(placementId)
            // Empty userId and customData are still sent, as entries with empty values.
            bannerView.setLocalExtra(
                hashMapOf(
                    "user_id" to userId,
                    "user_custom_data" to customData
                )
            )

            // Error text comes from fullErrorInfo; a null error gives "failed:null" through the
            // string template.
            bannerView.setBannerAdListener(object : ATBannerListener {
                override fun onBannerLoaded() { onEvent("loaded") }
                override fun onBannerFailed(adError: AdError?) { onEvent("failed:${adError?.fullErrorInfo}") }
                override fun onBannerClicked(entity: ATAdInfo?) { onEvent("click") }
                override fun onBannerShow(entity: ATAdInfo?) { onEvent("show") }
                override fun onBannerClose(entity: ATAdInfo?) { onEvent("close") }
                override fun onBannerAutoRefreshed(entity: ATAdInfo?) { onEvent("autoRefreshed") }
                override fun onBannerAutoRefreshFail(e: AdError?) { onEvent("autoRefreshFail:${e?.fullErrorInfo}") }
            })

            bannerView.loadAd()

            container.removeAllViews()
            // The banner must stay child 0 of the container, because onRelease looks it up there
            // to destroy it.
            container.addView(
                bannerView,
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                )
            )
            container
        }
    }

    // With an empty update, changed parameters never reach a banner that already exists.
    AndroidView(
        factory = factory,
        modifier = modifier,
        update = { _ -> },
        // Leaving composition destroys the banner, with its listener and auto-refresh.
        onRelease = { (it.getChildAt(0) as? ATBannerView)?.destroy() }
    )
}
