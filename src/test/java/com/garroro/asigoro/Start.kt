/*
 * Launches MainActivity with native graphics, so drawing gives real pixels. It runs the main
 * looper's pending work, prints the URL the WebView was asked to load and draws the laid-out
 * window into a bitmap. The bitmap is then written as a PNG. The path is relative to the working
 * directory, and FileOutputStream throws if the target folder is missing.
 */
package com.garroro.asigoro

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.FileOutputStream

/**
 * The start (README): launches MainActivity as Android would, prints the URL that its WebView was
 * asked to load and saves the first screen to target/screen.png. Left out of the plain test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        println(shadowOf(activity.findViewById<WebView>(R.id.myWebView)).lastLoadedUrl)
        val screen = activity.window.decorView
        // The size comes from the decor view that setup laid out. A zero width or height would
        // make createBitmap throw.
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        FileOutputStream("target/screen.png").use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
