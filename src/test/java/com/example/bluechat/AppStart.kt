/*
 * Launches the app's launcher activity under Robolectric with native graphics, the way a device
 * start would. It prints the visible view tree and tries to save a PNG screenshot. The activity is
 * driven through its lifecycle and the main looper is drained, so the printout and image reflect
 * the settled screen. A screenshot failure is printed rather than failing the test.
 */
package com.example.bluechat

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The start (README): runs the app under Robolectric as a device would launch it — the
 * Application, then the launcher activity from the manifest — prints what the screen shows and
 * writes it to target/screenshots/start.png. Host work only; the app does the rest.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // The launcher is whatever the manifest declares, so the test fails here if none exists.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(launch.component!!.className) as Class<Activity>
        // setup() runs the activity through create, start, resume and becoming visible.
        val activity = Robolectric.buildActivity(launcher, launch).setup().get()
        // Runs the tasks posted to the main looper during startup, so views set asynchronously
        // show in the dump.
        shadowOf(Looper.getMainLooper()).idle()
        val root = activity.window.decorView
        println("== ${launcher.name}")
        printViews(root, 0)
        runCatching {
            // Bitmap dimensions are clamped to at least 1, since a zero-sized bitmap cannot be
            // created when the decor view has not been laid out.
            val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            // The path is relative to the test's working directory.
            val out = File("target/screenshots/start.png").apply { parentFile?.mkdirs() }
            out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("== screenshot: ${out.absolutePath}")
        }.onFailure { println("== no screenshot: $it") }
    }

    private fun printViews(view: View, depth: Int) {
        // An invisible or gone view is skipped together with its whole subtree.
        if (view.visibility != View.VISIBLE) return
        // Ids that have no resource entry name print without an id.
        val id = if (view.id != View.NO_ID) runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull() else null
        // An empty TextView falls back to its hint, marked "hint:".
        val text = (view as? TextView)?.let { tv -> tv.text?.toString()?.takeIf { it.isNotEmpty() } ?: tv.hint?.let { "hint: $it" } }
        // Only views with an id or text are printed, but their children are still visited,
        // indented two spaces per level.
        if (id != null || text != null) {
            println("  ".repeat(depth) + view.javaClass.simpleName + (id?.let { " #$it" } ?: "") + (text?.let { " \"$it\"" } ?: ""))
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) printViews(view.getChildAt(i), depth + 1)
    }
}
