package com.symetor

import android.app.Activity
import android.app.Application
import android.widget.FrameLayout
import com.anythink.core.api.ATShowConfig
import com.anythink.splashad.api.ATSplashAd
import com.anythink.splashad.api.ATSplashAdEZListener
import com.symetor.rpc.ApiService
import dagger.hilt.android.HiltAndroidApp
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import okhttp3.HttpUrl.Companion.toHttpUrl

@HiltAndroidApp(Application::class)
class App : Hilt_App() {
    // Lazy, so Retrofit is built on ApiService.BASE_URL as it is when first used, not at start.
    @Inject lateinit var api: dagger.Lazy<ApiService>

    override fun onCreate() {
        super.onCreate()
        app = this
    }

    // Track logs outlive the screen that sends them (an ad layer leaves as its ad fails).
    private val logScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Sends one ad event to the track log; a failed send is dropped. */
    fun sendTrackLog(cate: Int, placementId: String, type: String, showId: String?, uid: Int?) {
        logScope.launch {
            val url = ApiService.BASE_URL.toHttpUrl().resolve(ApiService.TrackLogPath)!!.newBuilder()
                .addQueryParameter("cate", cate.toString())
                .addQueryParameter("placementId", placementId)
                .addQueryParameter("type", type)
                .addQueryParameter("showId", showId ?: "")
                .addQueryParameter("uid", uid?.toString() ?: "")
                .build()
            runCatching { api.get().log(url.toString()) }
        }
    }

    /** Splash ads: one preloaded ad per placement, shown into the splash container when ready. */
    object SplashAds {
        private val preloaded = mutableMapOf<String, ATSplashAd>()

        fun preload(activity: Activity, placementId: String, listener: ATSplashAdEZListener) {
            preloaded[placementId] = ATSplashAd(activity, placementId, listener).apply { loadAd() }
        }

        /** Shows the preloaded ad if it is ready; otherwise runs fallback (which loads its own). */
        fun tryShow(
            activity: Activity,
            container: FrameLayout,
            placementId: String,
            scenarioId: String,
            fallback: () -> Unit
        ) {
            val ad = preloaded.remove(placementId)?.takeIf { it.isAdReady }
            if (ad == null || activity.isFinishing) {
                fallback()
                return
            }
            ATSplashAd.entryAdScenario(placementId, scenarioId)
            ad.show(activity, container, null, ATShowConfig.Builder().scenarioId(scenarioId).build())
        }
    }

    companion object {
        lateinit var app: App
    }
}
