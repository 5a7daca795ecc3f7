/*
 * Follows the app from its launcher activity through every screen it starts, then prints the last
 * screen's visible views and saves a picture of it. TestBackend.start runs before any activity is
 * built, so the base URLs already point at the local test server. Each activity in the chain is
 * built from the intent the previous one queued, and the main looper is given three seconds of
 * clock time after each build. dump then walks the final window's view tree depth first.
 */
package com.briverix.theglorioussons

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.io.FileOutputStream

/**
 * The start command: `mvn -q test -Dtest=LaunchApp`. Launches the manifest's launcher activity
 * under Robolectric (with the local stand-in server started), lets the splash delay pass, prints the visible screen and writes a PNG of it
 * (path from -Dscreen.png, default target/screen.png).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
class LaunchApp {
    /**
     * Clears the global Koin context so the next test's application can start Koin again.
     */
    @After fun tearDown() { stopKoin() }

    @Test fun start() {
        TestBackend.start()
        val ctx = RuntimeEnvironment.getApplication()
        val intent = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)
            ?: error("no launcher activity in manifest")
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<out Activity>
        var activity: Activity = Robolectric.buildActivity(cls, intent).setup().get()
        // Moves the main looper's clock three seconds ahead so delayed work such as the splash
        // timer runs now.
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS)
        // Follow the screens the launcher opened, as a user would see them.
        while (true) {
            // Peeking leaves the intent queued; the loop ends when the current activity has
            // started nothing more.
            val next = shadowOf(activity).peekNextStartedActivity() ?: break
            @Suppress("UNCHECKED_CAST")
            val nextCls = Class.forName(next.component!!.className) as Class<out Activity>
            // Taking the intent off the queue keeps the next peek from returning the same start
            // again.
            shadowOf(activity).nextStartedActivity
            activity = Robolectric.buildActivity(nextCls, next).setup().get()
            ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS)
        }
        println("=== screen of ${activity.javaClass.name} ===")
        val root = activity.window.decorView
        dump(root, 0)
        // coerceAtLeast(1) keeps createBitmap from throwing when the view was never laid out and
        // has zero width or height.
        val bmp = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        val out = File(System.getProperty("screen.png", "target/screen.png"))
        // absoluteFile gives a parent directory even for a bare file name, whose plain parentFile
        // would be null.
        out.absoluteFile.parentFile.mkdirs()
        FileOutputStream(out).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("=== screenshot: $out (${bmp.width}x${bmp.height}) ===")
    }

    /**
     * Prints one indented line per view that has an id name or text, with its position and size; a
     * view that is not VISIBLE is skipped together with its whole subtree.
     */
    private fun dump(v: View, depth: Int) {
        if (v.visibility != View.VISIBLE) return
        // getResourceEntryName throws for an id with no resource entry; such a view is printed
        // without an id.
        val id = if (v.id != View.NO_ID) try { v.resources.getResourceEntryName(v.id) } catch (e: Exception) { null } else null
        val text = when (v) {
            is EditText -> " text=\"${v.text}\" hint=\"${v.hint ?: ""}\""
            is TextView -> " text=\"${v.text}\""
            else -> ""
        }
        if (text.isNotEmpty() || id != null)
            println("  ".repeat(depth) + v.javaClass.simpleName + (id?.let { " #$it" } ?: "") + text +
                " [${v.left},${v.top} ${v.width}x${v.height}]")
        if (v is ViewGroup) for (i in 0 until v.childCount) dump(v.getChildAt(i), depth + 1)
    }
}
