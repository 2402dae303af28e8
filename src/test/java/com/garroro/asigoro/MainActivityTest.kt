/*
 * Robolectric tests that drive MainActivity as a user and the page would, then check what it
 * loaded, showed or started. JUnit makes a new test instance per test, so each test gets a fresh
 * activity that setup has already created, started and resumed, and the fields look their views up
 * once from it. Tests act by clicking views, pressing back, dispatching insets or calling the
 * WebView's clients through its shadow. They read results from the last URL passed to loadUrl and
 * from the intents the activity started. The file chooser tests run in order through openChooser,
 * choose and answer, and each callback value lands in answers.
 */
package com.garroro.asigoro

import android.Manifest
import android.app.Activity
import android.content.ClipData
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
    /**
     * Every value the page's file callback received, in order. Null entries are cancels or
     * refusals, and tests check the count too, so each chooser must answer exactly once.
     */
    private val answers = mutableListOf<Array<Uri>?>()

    private fun click(id: Int) = activity.findViewById<View>(id).performClick()
    /**
     * This only reports loadUrl calls, so tests that step back through history read webView.url
     * instead.
     */
    private fun loaded() = shadowOf(webView).lastLoadedUrl
    /**
     * Advances the main looper clock by two seconds and runs whatever falls due, which lets
     * delayed hides and animations finish.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
    private fun back() = activity.onBackPressedDispatcher.onBackPressed()
    /**
     * Truncates like an Int conversion, so the expectations match pixel sizes the activity derives
     * from dp whatever density the test device has.
     */
    private fun dp(dp: Int) = (dp * activity.resources.displayMetrics.density).toInt()

    /** Plays the page's file input, which opens the dialog. */
    private fun openChooser() =
        shadowOf(webView).webChromeClient.onShowFileChooser(webView, ValueCallback { answers += it }, null)

    /** Opens the dialog, picks its item and returns what the app started. */
    private fun choose(item: Int): Intent {
        openChooser()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item)
        // Peeking leaves the request queued, and receiveResult later finds it by this same intent,
        // so answer must get the intent returned here.
        return shadowOf(activity).peekNextStartedActivityForResult().intent
    }

    /**
     * Delivers the result as if the started activity had returned. The data may be null, as a
     * camera returns it.
     */
    private fun answer(request: Intent, code: Int, data: Intent?) = shadowOf(activity).receiveResult(request, code, data)

    @Test
    fun startLoadsHomeWithItsSettings() {
        val settings = webView.settings
        assertTrue(settings.javaScriptEnabled)
        assertTrue(settings.domStorageEnabled)
        assertTrue(settings.userAgentString.contains("Pixel 7"))
        assertTrue(CookieManager.getInstance().acceptCookie())
        assertEquals(MainActivity.URL_HOME, loaded())
        val fab = activity.findViewById<View>(R.id.fabMain)
        // Elevation is a float in pixels, so 12dp is converted and then widened.
        assertEquals(dp(12).toFloat(), fab.elevation)
        // Frames follow the clock here: the first idle starts the pulse (1200ms after the start),
        // the second sees it under way.
        ShadowChoreographer.setPaused(true)
        idle()
        idle()
        assertTrue(fab.scaleX > 1f)
    }

    @Test
    fun insetsSizeTheSpacers() {
        // The status bar gets 48 px on top and the navigation bar 30 px at the bottom; the other
        // sides are zero.
        val insets = WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.statusBars(), Insets.of(0, 48, 0, 0))
            .setInsets(WindowInsetsCompat.Type.navigationBars(), Insets.of(0, 0, 0, 30))
            .build()
        // Dispatching from the content root reaches the listeners below it, as a real window
        // would.
        ViewCompat.dispatchApplyWindowInsets(activity.findViewById(android.R.id.content), insets)
        // Status inset plus 10dp: with a density of 1 this is 58.
        assertEquals(48 + dp(10), activity.findViewById<View>(R.id.topBorder).layoutParams.height)
        assertEquals(30, activity.findViewById<View>(R.id.navBarSpacer).layoutParams.height)
        // The top padding stays at a fixed 4dp whatever the status bar inset.
        assertEquals(dp(4), sheet.paddingTop)
        // Navigation inset plus 16dp: with a density of 1 this is 46.
        assertEquals(30 + dp(16), sheet.paddingBottom)
    }

    @Test
    fun fabAndOverlayOpenAndCloseTheMenu() {
        click(R.id.fabMain)
        assertTrue(activity.isMenuOpen)
        assertEquals(View.VISIBLE, sheet.visibility)
        assertEquals(View.VISIBLE, overlay.visibility)
        click(R.id.fabMain)
        // The flag flips at once, but the views stay visible until the close animation ends, hence
        // the idle before the GONE checks.
        assertFalse(activity.isMenuOpen)
        idle()
        assertEquals(View.GONE, sheet.visibility)
        assertEquals(View.GONE, overlay.visibility)

        click(R.id.fabMain)
        // Lets the opening run out so the overlay is clicked on a settled menu.
        idle()
        click(R.id.menuOverlay)
        assertFalse(activity.isMenuOpen)
        idle()
        assertEquals(View.GONE, sheet.visibility)
        assertEquals(View.GONE, overlay.visibility)
    }

    @Test
    fun avatarAndSheetButtonsLoadTheirPages() {
        click(R.id.btnAccountIcon)
        assertEquals(MainActivity.URL_ASIGURARI, loaded())
        for ((id, url) in listOf(
            R.id.btnSolicita to MainActivity.URL_HOME, R.id.btnMyInsurance to MainActivity.URL_ASIGURARI,
            R.id.btnGuide to MainActivity.URL_AJUTOR, R.id.btnChat to MainActivity.URL_CHAT
        )) {
            // Each sheet button closes the menu, which is checked below, so it is reopened every
            // round.
            click(R.id.fabMain)
            click(id)
            assertEquals(url, loaded())
            assertFalse(activity.isMenuOpen)
        }
    }

    @Test
    fun callButtonDials() {
        click(R.id.fabMain)
        click(R.id.btnCall)
        // nextStartedActivity removes the intent from the queue as it reads it.
        val dial = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:0700000000", dial.dataString)
        assertFalse(activity.isMenuOpen)
    }

    @Test
    fun backClosesMenuThenStepsBackThenGoesHomeThenLeaves() {
        click(R.id.fabMain)
        // With the menu open, back only closes it and the page stays.
        back()
        assertFalse(activity.isMenuOpen)
        assertEquals(MainActivity.URL_HOME, webView.url)

        // Two history entries make canGoBack true, so back steps to home instead of loading it.
        shadowOf(webView).pushEntryToHistory(MainActivity.URL_HOME)
        shadowOf(webView).pushEntryToHistory(MainActivity.URL_CHAT)
        back()
        assertEquals(MainActivity.URL_HOME, webView.url)

        // With no history and a page other than home, back loads home rather than finishing.
        webView.clearHistory()
        webView.loadUrl(MainActivity.URL_CHAT)
        back()
        assertEquals(MainActivity.URL_HOME, loaded())
        assertFalse(activity.isFinishing)

        // Back on home with nothing to go back to finishes the activity.
        back()
        assertTrue(activity.isFinishing)
        // Android may only move the task to the back; on return, back still closes the menu.
        click(R.id.fabMain)
        back()
        assertFalse(activity.isMenuOpen)

        // The WebView reports home with a trailing slash; back there leaves instead of reloading it.
        webView.loadUrl(MainActivity.URL_HOME + "/")
        back()
        // The last loaded URL is unchanged, so no reload of home happened.
        assertEquals(MainActivity.URL_HOME + "/", loaded())
    }

    @Test
    fun telAndMailtoLinksLeaveTheWebView() {
        // Calls the override as a link click would. True means the app took the URL and the
        // WebView does not load it.
        val client = shadowOf(webView).webViewClient
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:0711111111"))
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).nextStartedActivity.action)
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:a@b.ro"))
        assertEquals(Intent.ACTION_SENDTO, shadowOf(activity).nextStartedActivity.action)
        // Web pages stay in the WebView, and nothing is started.
        assertFalse(client.shouldOverrideUrlLoading(webView, MainActivity.URL_CHAT))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun galleryHandsTheChosenImageToThePage() {
        // Item 1 is the gallery, and the dialog it came from is still the latest one for the
        // checks below.
        val pick = choose(1)
        val dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals("Alege sursa fotografiei", dialog.title)
        assertEquals(2, dialog.items.size)
        assertEquals(Intent.ACTION_GET_CONTENT, pick.action)
        assertEquals("image/*", pick.type)
        assertTrue(pick.hasCategory(Intent.CATEGORY_OPENABLE))
        assertTrue(pick.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        val image = Uri.parse("content://media/external/images/1")
        answer(pick, Activity.RESULT_OK, Intent().setData(image))
        // single() also proves the callback ran exactly once.
        assertArrayEquals(arrayOf(image), answers.single())
        // Several images come back as clip data, with no single data URI.
        val second = Uri.parse("content://media/external/images/2")
        // The intent carries no data URI, so the stub's parseResult would give null, and both URIs
        // can only come from the activity reading the clip.
        val clip = ClipData.newRawUri(null, image).apply { addItem(ClipData.Item(second)) }
        answer(choose(1), Activity.RESULT_OK, Intent().apply { clipData = clip })
        assertArrayEquals(arrayOf(image, second), answers[1])
    }

    @Test
    fun galleryCancelAndDialogCancelHandNull() {
        answer(choose(1), Activity.RESULT_CANCELED, null)
        openChooser()
        // Dismissing the dialog without a choice must still answer null, or the page's file input
        // would be left waiting.
        ShadowAlertDialog.getLatestAlertDialog().cancel()
        // The cancel listener runs from a posted message, which the idle delivers.
        idle()
        assertEquals(listOf(null, null), answers)
    }

    @Test
    fun cameraRefusedHandsNull() {
        openChooser()
        // Without the camera permission the camera item first asks for it and starts nothing.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), request.requestedPermissions)
        activity.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(listOf(null), answers)
    }

    @Test
    fun cameraWritesToAProviderFileAndHandsItsUri() {
        // Granting ahead lets the camera item start the capture at once.
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        val capture = choose(0)
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.action)
        val output = capture.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("content", output.scheme)
        assertEquals("com.garroro.asigoro.provider", output.authority)
        // The output names a file in the app's external Pictures folder, which must already exist
        // before the camera writes it.
        val file = File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.lastPathSegment!!)
        assertTrue(file.name.endsWith(".jpg") && file.exists())
        // The camera returns no data, so the URI handed back is the output the activity kept from
        // the request.
        answer(capture, Activity.RESULT_OK, null)
        assertArrayEquals(arrayOf(output), answers.single())

        answer(choose(0), Activity.RESULT_CANCELED, null)
        assertEquals(2, answers.size)
        // A cancelled capture answers null rather than the prepared URI.
        assertNull(answers[1])
    }
}
