/*
 * Runs the app's launch activity once under Robolectric with native graphics and dumps what it
 * shows. start loads Backend routes from a JSON file and resolves the launcher activity from the
 * package manager's launch intent. It then prints every visible non-blank text in tree order and
 * draws the decor view into a PNG file.
 */
package com.beldelin.tea.mobile

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import backend.Backend
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README): starts the backend stand-in with the routes of
 * src/test/resources/start-routes.json, opens the launcher activity from the launcher intent,
 * prints the screen's visible text and saves a screenshot to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        Backend.start()
        Backend.load(File("src/test/resources/start-routes.json"))
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(cls, launch).setup().get()
        val root = activity.window.decorView
        println("== ${cls.simpleName} ==")
        printText(root)
        // coerceAtLeast(1) keeps createBitmap from failing when the decor view reports a width or
        // height of 0.
        val bmp = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        File("target/start-screen.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: target/start-screen.png")
    }

    private fun printText(v: View) {
        // Stopping at a view that is not VISIBLE also skips all of its descendants, so text inside
        // hidden containers is never printed.
        if (v.visibility != View.VISIBLE) return
        if (v is TextView && v.text.isNotBlank()) println(v.text)
        // The recursion is depth-first, so texts print in layout order.
        if (v is ViewGroup) for (i in 0 until v.childCount) printText(v.getChildAt(i))
    }
}
