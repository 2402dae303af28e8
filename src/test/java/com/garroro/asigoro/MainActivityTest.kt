package com.garroro.asigoro

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowChoreographer
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val webView = activity.findViewById<WebView>(R.id.myWebView)
    private val sheet = activity.findViewById<View>(R.id.bottomSheet)
    private val overlay = activity.findViewById<View>(R.id.menuOverlay)
    private val answers = mutableListOf<Array<Uri>?>()

    private fun click(id: Int) = activity.findViewById<View>(id).performClick()
    private fun loaded() = shadowOf(webView).lastLoadedUrl
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
    private fun back() = activity.onBackPressedDispatcher.onBackPressed()
    private fun dp(dp: Int) = (dp * activity.resources.displayMetrics.density).toInt()

    @Test
    fun startLoadsHomeWithItsSettings() {
        val settings = webView.settings
        assertTrue(settings.javaScriptEnabled)
        assertTrue(settings.domStorageEnabled)
        assertTrue(settings.userAgentString.contains("Pixel 7"))
        assertTrue(CookieManager.getInstance().acceptCookie())
        assertEquals(MainActivity.URL_HOME, loaded())
        val fab = activity.findViewById<View>(R.id.fabMain)
        assertEquals(dp(12).toFloat(), fab.elevation)
        // Frames follow the clock here: the first idle starts the pulse (1200ms after the start),
        // the second sees it under way.
        ShadowChoreographer.setPaused(true)
        idle()
        idle()
        assertTrue(fab.scaleX > 1f)
    }
}
