/*
 * Runs the packaged app as a phone's launcher would and prints each distinct screen it reaches.
 * The entry activity is not named in the code; it is looked up from the manifest through the
 * package manager. A polling loop then advances the main looper and compares the texts visible
 * each round with the last ones printed, with `screen` counting each change. `screenTexts` reads
 * both Compose semantics and plain TextViews, so Compose screens and View screens are both
 * covered.
 */
package com.symetor

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import com.symetor.rpc.ApiService
import com.symetor.stub.StubApiServer
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf

/**
 * The start command (README): does the host's part only. It starts the stub API server, points the
 * app at it, launches the manifest's launcher activity (Robolectric creates the manifest's
 * Application first), lets the splash run into home, and prints the text of each screen reached;
 * under native graphics (x86_64, set by start.sh) it also saves a PNG of each under target/screens/.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        // This must run before the activity is built, so that start-up calls already go to the
        // stub server.
        ApiService.BASE_URL = StubApiServer.start()
        val context = ApplicationProvider.getApplicationContext<android.app.Application>()
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.packageName)
        // If the package has no launcher activity, `first()` throws; if it has several, the first
        // one returned wins.
        val info = context.packageManager.queryIntentActivities(launch, 0).first().activityInfo
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(info.name) as Class<out Activity>
        // `setup()` takes the activity through create, start and resume, so its first frame exists
        // before polling starts.
        val activity = Robolectric.buildActivity(cls, launch.setClassName(context, info.name)).setup().get()
        var last = emptyList<String>()
        var screen = 0
        // Each of the 60 rounds takes 100 ms of real time and 500 ms of looper time, which gives
        // about 6 s of waiting and 30 s of app time.
        repeat(60) {
            Thread.sleep(100)
            // The main looper is paused under Robolectric, so delayed posts such as splash timers
            // run only when this advances its clock; the sleep gives background threads real time
            // to answer.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            val texts = screenTexts(activity.window.decorView)
            // An empty list, such as a frame before layout, never replaces `last`. A blank moment
            // between two identical screens therefore prints nothing new.
            if (texts.isNotEmpty() && texts != last) {
                last = texts
                screen++
                println("=== screen $screen (${activity.javaClass.simpleName}) ===")
                texts.forEach { println("  $it") }
                // `savePng` runs only when the system property equals the enum's name, "NATIVE".
                if (GraphicsMode.Mode.NATIVE.name == System.getProperty("robolectric.graphicsMode")) savePng(activity.window.decorView, screen)
            }
        }
    }

    /**
     * The walk is depth first: Compose text is kept as is, editable text goes in [brackets] and
     * content descriptions go in <angle brackets>.
     */
    private fun screenTexts(view: View): List<String> {
        val out = mutableListOf<String>()
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { out += "[${it.text}]" }
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { out += "<$it>" }
            node.children.forEach(::walk)
        }
        fun views(v: View) {
            if (v is ViewRootForTest) walk(v.semanticsOwner.unmergedRootSemanticsNode)
            else if (v is android.widget.TextView && v.text.isNotEmpty()) out += v.text.toString()
            if (v is ViewGroup) for (i in 0 until v.childCount) views(v.getChildAt(i))
        }
        views(view)
        return out
    }

    private fun savePng(view: View, screen: Int) {
        // `createBitmap` rejects a zero width or height, which a view has before layout, so each
        // side is raised to at least 1.
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(android.graphics.Canvas(bitmap))
        // The path is relative to the working directory, and a later run overwrites the files of
        // earlier runs that have the same numbers.
        val file = File("target/screens/screen-$screen.png").apply { parentFile?.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("  (saved $file)")
    }
}
