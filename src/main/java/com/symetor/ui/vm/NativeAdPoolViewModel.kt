/*
 * Keeps one native ad slot per slotKey in a static map shared by every ViewModel instance, so a
 * load started on one screen can be shown on another. ensureLoaded creates or finds the slot,
 * points its version callback at the calling ViewModel and asks it to load; the slot then builds
 * or reuses an ATNative on the IO dispatcher and makes a request. When a load succeeds, the slot
 * clears its held ad and increments slotVersion. Code watching slotVersion is then expected to
 * call attach with a container, which takes an ad from the ATNative, renders and prepares it, and
 * remembers that container weakly. attach does nothing for a key that ensureLoaded has not yet
 * created.
 */
package com.symetor.ui.vm

import android.app.Application
import android.content.Context
import android.os.SystemClock
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.anythink.core.api.ATAdInfo
import com.anythink.core.api.AdError
import com.anythink.nativead.api.ATNative
import com.anythink.nativead.api.ATNativeAdView
import com.anythink.nativead.api.ATNativeDislikeListener
import com.anythink.nativead.api.ATNativeEventListener
import com.anythink.nativead.api.ATNativeNetworkListener
import com.anythink.nativead.api.NativeAd
import dagger.hilt.android.lifecycle.HiltViewModel
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * 用于把“原生广告拉取/缓存/复用”收敛到统一 VM，按 slotKey 复用 ATNative 实例。
 */
@HiltViewModel
class NativeAdPoolViewModel @Inject constructor(
    private val app: Application
) : ViewModel() {

    /**
     * The map lives in the companion object, so slots, their ATNative instances and their loaded
     * ads outlive any single ViewModel being cleared.
     */
    companion object {
        // slotKey -> slot（静态，跨 ViewModel 实例共享）
        private val slots: ConcurrentHashMap<String, NativeSlot> = ConcurrentHashMap()
    }

    /**
     * Only changes to this value matter, not the value itself, so it wraps back to 0 at 10_000
     * instead of growing without limit.
     */
    private val _slotVersion = MutableStateFlow(0)
    val slotVersion: StateFlow<Int> = _slotVersion

    data class NativeSlot(
        val appContext: Context,
        val slotKey: String,
        val placementId: String,
        var widthPx: Int,
        var heightPx: Int,
        val scenarioId: String?,
        var versionBump: () -> Unit,
        var ad: NativeAd? = null,
        var atNative: ATNative? = null,
        // 最近一次发起请求的时间（用于避免频繁请求）
        var lastRequestTimeMs: Long = 0L,
        var loading: Boolean = false,
        var ready: Boolean = false
    ) {
        // 请求间隔时间（毫秒），距离上次请求不小于此值才允许再次请求
        private val minRequestIntervalMs: Long = 120_000L
        // 宽高允许的误差值（像素）；大小变化在容差范围内，不触发重新加载
        private val sizeTolerancePx: Int = 24
        // 当前已渲染到的容器引用（用于去重 prepare/reattach）
        private var lastContainerRef: WeakReference<ATNativeAdView>? = null

        /**
         * With a stored size of 1080x300, a size of 1100x320 differs by 20 and 20 and counts as
         * similar, while 1110x300 differs by 30 in width and does not.
         */
        fun isSizeSimilar(w: Int, h: Int): Boolean {
            val dw = kotlin.math.abs(w - widthPx)
            val dh = kotlin.math.abs(h - heightPx)
            return dw <= sizeTolerancePx && dh <= sizeTolerancePx
        }

        fun loadIfNeeded(widthPx: Int, heightPx: Int) {
            val ww = widthPx.coerceAtLeast(0)
            val hh = heightPx.coerceAtLeast(0)
            // Negative sizes are clamped to 0 first, so a width of zero or below never requests,
            // and a load already in flight blocks any second one.
            if (ww == 0 || loading) return
            // 稳定期：不因为轻微尺寸变化就重复请求
            if (ready && isSizeSimilar(ww, hh)) return
            // 限流：如果距离上次请求不足间隔时间，则直接跳过本次请求
            val now = SystemClock.elapsedRealtime()
            // With lastRequestTimeMs at 500_000 and now at 600_000, the gap of 100_000 is under
            // 120_000 and the call is skipped. A failed load leaves the timestamp in place, so a
            // retry also has to wait out the interval.
            if ((now - lastRequestTimeMs) < minRequestIntervalMs) return
            // 更新最近一次请求时间戳
            lastRequestTimeMs = now
            // 更新记录的最新尺寸与加载状态
            this.widthPx = ww
            this.heightPx = hh
            // Setting loading before the coroutine starts makes overlapping calls return at the
            // loading check instead of starting a second request.
            loading = true
            ready = false

            // 在 IO 线程创建 ATNative 并发起请求
            CoroutineScope(Dispatchers.IO).launch {
                // The ATNative and its listener are built only on the first load; later loads
                // reuse that instance and only update its extras before requesting again.
                val instance = atNative ?: ATNative(
                    appContext,
                    placementId,
                    object : ATNativeNetworkListener {
                        override fun onNativeAdLoaded() {
                            loading = false
                            ready = true
                            // The next attach takes the newly loaded ad instead of the one it holds.
                            ad = null
                            // versionBump is read when the load completes, so the bump goes to
                            // whichever ViewModel last called ensureLoaded for this slot.
                            versionBump.invoke()
                        }

                        override fun onNativeAdLoadFail(adError: AdError?) {
                            loading = false
                        }
                    }
                )
                atNative = instance
                val localExtra = HashMap<String, Any>()
                // The zero-width check has already returned, so key_width is always set here. A
                // positive height is sent under three keys; otherwise two of those keys get fixed
                // values.
                if (ww > 0) localExtra["key_width"] = ww
                if (hh > 0) {
                    localExtra["key_height"] = hh
                    localExtra["gdtad_height"] = hh
                    localExtra["tt_image_height"] = hh
                } else {
                    localExtra["tt_image_height"] = 0
                    localExtra["gdtad_height"] = -2
                }
                instance.setLocalExtra(localExtra)
                Log.d("AT-Native", "makeAdRequest")
                instance.makeAdRequest()
            }
        }

        fun attach(container: ATNativeAdView) {
            // The check compares identity, and a reference whose container has been garbage
            // collected yields null, so any other container counts as new.
            val alreadyAttached = (lastContainerRef?.get() === container)

            val adInstance = ad
            if (adInstance != null) {
                if (adInstance.isNativeExpress() && !alreadyAttached) {
                    try { container.removeAllViews() } catch (_: Throwable) {}
                    adInstance.renderAdContainer(container, null)
                }
                // 同一容器已 prepare 过则不再重复
                if (!alreadyAttached) {
                    adInstance.prepare(container, null)
                }
                loading = false
                ready = true
                lastContainerRef = WeakReference(container)
                // Bumping only for a new container keeps repeated attach calls on the same
                // container from changing slotVersion.
                if (!alreadyAttached) versionBump.invoke()
                return
            }

            // Without an ATNative, or when it returns no ad, attach leaves the container as it is
            // and changes no state.
            val atn = atNative ?: return
            val got = atn.getNativeAd() ?: return
            ad = got
            if (got.isNativeExpress()) {
                try { container.removeAllViews() } catch (_: Throwable) {}
                got.renderAdContainer(container, null)
            }
            // These handlers are empty, so video, click and impression events cause no action
            // here.
            got.setNativeEventListener(object : ATNativeEventListener {
                override fun onAdVideoEnd(p0: ATNativeAdView?) {}
                override fun onAdVideoProgress(p0: ATNativeAdView?, p1: Int) {}
                override fun onAdVideoStart(p0: ATNativeAdView?) {}
                override fun onAdClicked(p0: ATNativeAdView?, p1: ATAdInfo?) {}
                override fun onAdImpressed(p0: ATNativeAdView?, p1: ATAdInfo?) {}
            })
            // Closing destroys the ad, drops it and empties this container.
            got.setDislikeCallbackListener(object : ATNativeDislikeListener() {
                override fun onAdCloseButtonClick(p0: ATNativeAdView?, p1: ATAdInfo?) {
                    got.destory()
                    ad = null
                    container.removeAllViews()
                }
            })
            got.prepare(container, null)
            ready = true
            loading = false
            lastContainerRef = WeakReference(container)
            versionBump.invoke()
        }
    }

    fun ensureLoaded(
        slotKey: String,
        placementId: String,
        widthPx: Int,
        heightPx: Int,
        scenarioId: String?,
        onLog: (String) -> Unit
    ) {
        // Only the first call for a slotKey fixes placementId and scenarioId; later calls for that
        // key pass a new size to the existing slot, and its loads bump this ViewModel's version.
        val versionBump: () -> Unit = { viewModelScope.launch { _slotVersion.value = (_slotVersion.value + 1) % 10_000 } }
        val slot = slots.getOrPut(slotKey) {
            NativeSlot(
                appContext = app.applicationContext,
                slotKey = slotKey,
                placementId = placementId,
                widthPx = widthPx,
                heightPx = heightPx,
                scenarioId = scenarioId,
                versionBump = versionBump
            )
        }
        // Rebinding on every call moves version bumps to the newest caller; a ViewModel that
        // called earlier stops seeing this slot's changes.
        slot.versionBump = versionBump
        slot.loadIfNeeded(widthPx, heightPx)
    }

    fun attach(slotKey: String, container: ATNativeAdView) {
        // An unknown key is a silent no-op, so ensureLoaded must have run for the key first.
        slots[slotKey]?.attach(container)
    }
}
