/*
 * Draws a scrolling danmaku overlay from a DanmakuTextureView hosted through AndroidView. A parser
 * is loaded for the barrage URL, and prepare is called only when the view exists, a parser is set,
 * and the view is attached and has a non-zero size. Compose state flags for view, parser,
 * attached, hasSize and prepared are written by view callbacks and read by effects, which enforces
 * that order. After the prepared callback fires, separate effects apply the display settings, show
 * or hide the view, pause or resume it, and keep its clock near the player position.
 */
package com.symetor.ui.clips

import android.app.Activity
import android.view.View
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.zIndex
import com.symetor.extension.LoadDanmakuOnce
import com.symetor.extension.danmakuTimer
import com.symetor.ui.vm.SinglePlayerManagerViewModel
import kotlin.math.abs
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import master.flame.danmaku.controller.DrawHandler
import master.flame.danmaku.danmaku.model.BaseDanmaku
import master.flame.danmaku.danmaku.model.DanmakuTimer
import master.flame.danmaku.danmaku.model.android.DanmakuContext
import master.flame.danmaku.danmaku.model.android.DanmakuFactory
import master.flame.danmaku.danmaku.parser.BaseDanmakuParser
import master.flame.danmaku.ui.widget.DanmakuTextureView

@Composable
fun DanmakuLayer(
    modifier: Modifier = Modifier,
    barrageUrl: String?,
    enabled: Boolean,
    currentPositionMs: Long,
    isPlaying: Boolean,
    fontSize: SinglePlayerManagerViewModel.DanmakuFontSize,
    areaPercent: Float,
    opacityPercent: Float,
) {
    // A null URL becomes blank, so the load callback below returns early and parser stays null,
    // which keeps the prepare effect from doing anything.
    val xmlUrl = barrageUrl.orEmpty()
    // Remembered so the same DanmakuContext is passed to prepare and later changed by the settings
    // effect across recompositions.
    val context = remember {
        DanmakuContext.create().apply {
            // 2 = 描边样式
            setDanmakuStyle(2, 3f)
            setScrollSpeedFactor(1.0f)
            setDuplicateMergingEnabled(true)
            // Limits right-to-left scrolling items to 5 lines until the settings effect replaces
            // this map with its own line count.
            val maxLines = HashMap<Int, Int>().apply { put(BaseDanmaku.TYPE_SCROLL_RL, 5) }
            setMaximumLines(maxLines)
            preventOverlapping(null)
        }
    }

    // Set once in the factory; it is a key of the effects below, so they restart when the view
    // appears.
    var danmakuView by remember { mutableStateOf<DanmakuTextureView?>(null) }
    // Written by both the attach listener and the update block, so it stays current even if a
    // listener event is missed before registration.
    var attached by remember { mutableStateOf(false) }
    var parser by remember { mutableStateOf<BaseDanmakuParser?>(null) }
    var hasSize by remember { mutableStateOf(false) } // onGloballyPositioned 尺寸 > 0
    // Set only by the prepared callback; it guards prepare, and it gates pause, resume and
    // seeking.
    var prepared by remember { mutableStateOf(false) } // 防止重复 prepare

    // 先加载解析器
    LoadDanmakuOnce(xmlUrl) {
        // The check is on the URL, not on the parser passed in.
        if (xmlUrl.isBlank()) return@LoadDanmakuOnce
        parser = it
        println("弹幕LoadDanmakuOnce，parser = ${parser?.toString()}")
    }

    AndroidView(
        modifier = modifier
            .fillMaxSize()
            .zIndex(1f)
            .onGloballyPositioned { coords ->
                // 当拿到有效尺寸，点亮 hasSize
                hasSize = coords.size.width > 0 && coords.size.height > 0
            },
        factory = { ctx ->
            println("[]弹幕 factory")
            val v = DanmakuTextureView(ctx)
            v.enableDanmakuDrawingCache(true)
            v.isOpaque = false
            v.visibility = View.VISIBLE

            v.setCallback(object : DrawHandler.Callback {
                override fun updateTimer(timer: DanmakuTimer) {}
                override fun drawingFinished() {}
                override fun danmakuShown(d: BaseDanmaku) {}
                // Setting prepared restarts the playback and sync effects, since it is one of
                // their keys; the view is then started from time 0.
                override fun prepared() {
                    prepared = true
                    // prepared 后立刻 start
                    v.start(0)
                    println("弹幕 prepared")
                    // Posted so the view's clock is read after start; one blue scroll item is
                    // queued to appear 2000 ms after that time.
                    v.post {
                        val nowMs = v.currentTime
                        val d = DanmakuFactory.create().createDanmaku(BaseDanmaku.TYPE_SCROLL_RL)
                        d?.apply {
                            text = "测试弹幕：如果你能看到我，说明视图 OK"
                            setTime(nowMs + 2000) // 2s 后出现
                            textSize = 120f
                            textColor = 0xFF0000FF.toInt() // 蓝色，便于辨认
                            textShadowColor = 0xFF000000.toInt()
                        }
                        if (d != null) v.addDanmaku(d)
                    }
                }
            })

            v.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) { attached = true }
                override fun onViewDetachedFromWindow(v: View) { attached = false }
            })

            danmakuView = v

            // 打印硬件加速状态
            val decorHw = (ctx as? Activity)?.window?.decorView?.isHardwareAccelerated
            println("🌡️ decor hw=$decorHw")
            println("🌡️ view hw(pre)=${v.isHardwareAccelerated}  attached=${v.isAttachedToWindow} ")
            v.post {
                println("🌡️ view hw(post)=${v.isHardwareAccelerated}  attached=${v.isAttachedToWindow} ")
            }

            v
        },
        onRelease = { it.release() },
        update = { attached = it.isAttachedToWindow },
    )

    // 把“调用 prepare 的条件”集中到一个地方。
    val view = danmakuView
    val parserCurrent = parser
    // The keys restart this effect when view, parser or size change, but it reads the current
    // state values inside rather than the captured ones.
    LaunchedEffect(view, parserCurrent, hasSize) {
        val currentView = danmakuView ?: return@LaunchedEffect
        val currentParser = parser ?: return@LaunchedEffect
        println("⚙️ 弹幕 LaunchedEffect OK")

        // 监听 attached 与尺寸状态的变化
        snapshotFlow {
            // Reading attached and hasSize here makes the flow emit again when either changes;
            // distinctUntilChanged drops repeated pairs.
            println("⚙️ 弹幕 LaunchedEffect attached= ${attached}")
            Pair(attached, hasSize)
        }.distinctUntilChanged().collectLatest { (att, sz) ->
            println("弹幕状态 -> attached=$att,  sized=$sz")
            // prepared is read at each emission, so a pair arriving after preparation does
            // nothing; prepare is posted to the view's message queue instead of running inside the
            // collector.
            if (!prepared && att && sz) {
                currentView.post {
                    println("✅ 条件满足，调用弹幕 prepare(parser, ctx)")
                    currentView.prepare(currentParser, context)
                }
            }
        }
    }
    // The settings panel's values: text scale, lines for the area, opacity.
    LaunchedEffect(fontSize, areaPercent, opacityPercent) {
        // Opacity is clamped to 0..1, so 1.4 becomes 1; the new line map replaces the one set at
        // creation.
        context.setScaleTextSize(scaleFactor(fontSize))
            .setDanmakuTransparency(opacityPercent.coerceIn(0f, 1f))
            .setMaximumLines(hashMapOf(BaseDanmaku.TYPE_SCROLL_RL to estimateDanmakuLines(areaPercent, fontSize)))
    }
    // The toggle shows or hides the layer; the danmaku clock runs only while the player plays.
    LaunchedEffect(view, prepared, enabled, isPlaying) {
        val v = view ?: return@LaunchedEffect
        if (enabled) v.show() else v.hide()
        // Before preparation only show or hide applies; after it, for example enabled true with
        // isPlaying false, the view pauses.
        if (prepared) { if (enabled && isPlaying) v.resume() else v.pause() }
    }
    // The danmaku clock follows the player's position, re-seeking when it drifts by over a second.
    LaunchedEffect(view, prepared, currentPositionMs) {
        val v = view ?: return@LaunchedEffect
        if (!prepared) return@LaunchedEffect
        // The timer is updated first, then its currMillisecond is compared: view at 5000 and timer
        // at 6200 differ by 1200, so the view seeks to 6200; a difference of 800 causes no seek.
        danmakuTimer.update(currentPositionMs)
        if (abs(v.currentTime - danmakuTimer.currMillisecond) > 1000) v.seekTo(danmakuTimer.currMillisecond)
    }
}
