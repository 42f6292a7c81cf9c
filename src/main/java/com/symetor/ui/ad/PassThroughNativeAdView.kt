/*
 * An ATNativeAdView that never intercepts touches and ignores children's requests to block
 * interception, so parent containers can still take gestures.
 */
package com.symetor.ui.ad

import android.content.Context
import android.view.MotionEvent
import com.anythink.nativead.api.ATNativeAdView

internal class PassThroughNativeAdView(context: Context) : ATNativeAdView(context) {
    override fun requestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {
        super.requestDisallowInterceptTouchEvent(false)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean = false
}
