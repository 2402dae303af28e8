/*
 * Hosts a web app in a full-screen WebView and adds native controls around it: a floating button
 * that opens a bottom sheet of shortcuts, dialer and mail handoff, camera or gallery uploads for
 * the page's file inputs, and back-key handling. onCreate wires the views, insets, WebView clients
 * and click listeners in one pass. Two pieces of state are shared across callbacks.
 * filePathCallback is set when the page opens a file chooser, answered by a result launcher, the
 * dialog's cancel listener or an error path, and then cleared. isMenuOpen is flipped by openMenu
 * and closeMenu and read by the FAB and the back handler.
 */
package com.garroro.asigoro

import android.Manifest
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.graphics.toColorInt
import androidx.core.net.toUri
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.google.android.material.floatingactionbutton.FloatingActionButton
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class MainActivity : AppCompatActivity() {

    /**
     * Pending answer for the page's file input. WebView expects onReceiveValue to be called once
     * per chooser, with a Uri array or null, before a later chooser can work, so every path below
     * ends by answering and nulling it.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Content Uri handed to the camera app as its output target; kept here until cameraLauncher
     * returns the same Uri to the page.
     */
    private var cameraImageUri: Uri? = null
    /**
     * Set at the start of the open and close animations, not when they finish.
     */
    var isMenuOpen = false

    /**
     * Targets for the sheet buttons, the avatar and the back handler. PHONE is used with
     * ACTION_DIAL, which only fills in the dialer and needs no call permission.
     */
    companion object {
        const val URL_HOME      = "https://app.insurer.example"
        const val URL_SOLICITA  = "https://app.insurer.example/alegeasigurarea.html"
        const val URL_ASIGURARI = "https://app.insurer.example/asigurarile-mele.html"
        const val URL_AJUTOR    = "https://app.insurer.example/centrul-de-ajutor.html"
        const val URL_CHAT      = "https://app.insurer.example/chat.html"
        const val PHONE         = "tel:0700000000"
    }

    /**
     * The launchers are property initializers so they are registered before the activity reaches
     * STARTED, which registerForActivityResult requires.
     */
    private val fileChooserLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            // Only a RESULT_OK result is parsed. Any other code answers null so the page's file
            // input is released. Several picked images come as clip data, which parseResult skips.
            val results = result.data?.clipData?.let { clip -> Array(clip.itemCount) { clip.getItemAt(it).uri } }
                ?: WebChromeClient.FileChooserParams.parseResult(result.resultCode, result.data)
            filePathCallback?.onReceiveValue(results)
        } else {
            filePathCallback?.onReceiveValue(null)
        }
        // Cleared after answering so a late or repeated result cannot reach a callback the page no
        // longer holds.
        filePathCallback = null
    }

    /**
     * The camera app writes the photo into cameraImageUri, and its result intent usually carries
     * no data, so the stored Uri is returned instead of anything read from result.data.
     */
    private val cameraLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK && cameraImageUri != null) {
            // cameraImageUri is a mutable property, so no smart cast applies after the null check;
            // the check on the line above is what makes !! hold here.
            filePathCallback?.onReceiveValue(arrayOf(cameraImageUri!!))
        } else {
            filePathCallback?.onReceiveValue(null)
        }
        filePathCallback = null
        cameraImageUri = null
    }

    /**
     * A grant continues to launchCamera. A denial answers null so the page's input is not left
     * waiting.
     */
    private val cameraPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (isGranted) launchCamera()
        else { filePathCallback?.onReceiveValue(null); filePathCallback = null }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Content now draws under the status and navigation bars, which is why the insets listener
        // below sizes the spacers by hand.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        setContentView(R.layout.activity_main)

        // Views
        val webView         = findViewById<WebView>(R.id.myWebView)
        val topBorder       = findViewById<View>(R.id.topBorder)
        val fabMain         = findViewById<FloatingActionButton>(R.id.fabMain)
        val bottomSheet     = findViewById<LinearLayout>(R.id.bottomSheet)
        val menuOverlay     = findViewById<View>(R.id.menuOverlay)
        val navBarSpacer    = findViewById<View>(R.id.navBarSpacer)
        val btnAccountIcon  = findViewById<LinearLayout>(R.id.btnAccountIcon)
        val btnSolicita     = findViewById<ExtendedFloatingActionButton>(R.id.btnSolicita)
        val btnMyInsurance  = findViewById<ExtendedFloatingActionButton>(R.id.btnMyInsurance)
        val btnGuide        = findViewById<ExtendedFloatingActionButton>(R.id.btnGuide)
        val btnChat         = findViewById<ExtendedFloatingActionButton>(R.id.btnChat)
        val btnCall         = findViewById<ExtendedFloatingActionButton>(R.id.btnCall)

        // FAB Liquid Glass background and pulsation
        applyLiquidGlass(fabMain)

        // Edge-to-edge: size the spacers from the system bar insets.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content)) { _, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // Top border height below the status bar
            topBorder.layoutParams.also {
                // Worked example: at density 2.75, a 63 px status bar gives 63 + dpToPx(10) = 63 +
                // 27 = 90 px.
                it.height = bars.top + dpToPx(10)
                topBorder.layoutParams = it
            }
            // Nav bar spacer — pushes bottom sheet above system nav bar
            navBarSpacer.layoutParams.also {
                it.height = bars.bottom
                navBarSpacer.layoutParams = it
            }
            // Add inset padding to sheet
            bottomSheet.setPadding(0, dpToPx(4), 0, bars.bottom + dpToPx(16))
            // Returned unconsumed so other views in the hierarchy still receive the same insets.
            insets
        }

        // WebView cookies
        val cm = CookieManager.getInstance()
        cm.setAcceptCookie(true)
        // Third-party cookies are a per-WebView setting and must be turned on for each WebView
        // separately.
        cm.setAcceptThirdPartyCookies(webView, true)

        webView.webViewClient = object : WebViewClient() {
            // Only tel: and mailto: links are handed to other apps. Returning false for every
            // other URL lets the WebView load it itself.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                if (url?.startsWith("tel:") == true) {
                    startActivity(Intent(Intent.ACTION_DIAL, url.toUri())); return true
                }
                if (url?.startsWith("mailto:") == true) {
                    startActivity(Intent(Intent.ACTION_SENDTO, url.toUri())); return true
                }
                return false
            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(
                webView: WebView?,
                callback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                // Stored before the dialog appears. Returning true at the end tells WebView the
                // app will deliver the answer later.
                filePathCallback = callback
                val options = arrayOf("📷 Cameră foto", "🖼️ Galerie / Fișiere")
                AlertDialog.Builder(this@MainActivity)
                    .setTitle("Alege sursa fotografiei")
                    .setItems(options) { _, which ->
                        when (which) {
                            // Choice 0 is the camera. If the permission is missing, the request
                            // goes through cameraPermissionLauncher, which calls launchCamera on
                            // grant.
                            0 -> if (ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) launchCamera()
                            else cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
                            // Choice 1 opens the system picker for images with multi-select
                            // allowed. Several picks arrive as clip data, which
                            // fileChooserLauncher reads. A launch failure answers null at once.
                            1 -> { val i = Intent(Intent.ACTION_GET_CONTENT).apply { addCategory(Intent.CATEGORY_OPENABLE); type = "image/*"; putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true) }; try { fileChooserLauncher.launch(i) } catch (e: Exception) { filePathCallback?.onReceiveValue(null); filePathCallback = null } }
                        }
                    }
                    .setOnCancelListener { filePathCallback?.onReceiveValue(null); filePathCallback = null }
                    .show()
                return true
            }
        }

        webView.settings.apply {
            javaScriptEnabled    = true
            domStorageEnabled    = true
            allowFileAccess      = true
            allowContentAccess   = true
            // The page sees this fixed string instead of the WebView's default user agent,
            // whatever the device or WebView version.
            userAgentString      = "Mozilla/5.0 (Linux; Android 13; Pixel 7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Mobile Safari/537.36"
            // In compatibility mode, an HTTPS page may load some HTTP subresources, following
            // WebView's own rules.
            mixedContentMode     = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            useWideViewPort      = true
            loadWithOverviewMode = true
            databaseEnabled      = true
            cacheMode            = WebSettings.LOAD_DEFAULT
        }
        webView.loadUrl(URL_HOME)

        // ── FAB open/close ─────────────────────────────
        fabMain.setOnClickListener {
            // The same button toggles the sheet based on isMenuOpen.
            if (!isMenuOpen) openMenu(bottomSheet, menuOverlay, fabMain)
            else closeMenu(bottomSheet, menuOverlay, fabMain)
        }
        menuOverlay.setOnClickListener { closeMenu(bottomSheet, menuOverlay, fabMain) }

        // ── Avatar → asigurarile-mele.html ─────────────
        btnAccountIcon.setOnClickListener {
            webView.loadUrl(URL_ASIGURARI)
        }

        // ── Sheet actions ───────────────────────────────
        btnSolicita.setOnClickListener    { webView.loadUrl(URL_HOME);     closeMenu(bottomSheet, menuOverlay, fabMain) }
        btnMyInsurance.setOnClickListener { webView.loadUrl(URL_ASIGURARI); closeMenu(bottomSheet, menuOverlay, fabMain) }
        btnGuide.setOnClickListener       { webView.loadUrl(URL_AJUTOR);   closeMenu(bottomSheet, menuOverlay, fabMain) }
        btnChat.setOnClickListener        { webView.loadUrl(URL_CHAT);     closeMenu(bottomSheet, menuOverlay, fabMain) }
        btnCall.setOnClickListener        {
            startActivity(Intent(Intent.ACTION_DIAL).apply { data = PHONE.toUri() })
            closeMenu(bottomSheet, menuOverlay, fabMain)
        }

        // ── Back navigation ─────────────────────────────
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Back order: close the menu, step back in WebView history, return to home, and
                // only then leave. Disabling the callback before re-dispatching stops it from
                // catching the same press again; it is enabled again after, as Android may only move
                // the task to the back. Home is matched on the URL first asked for, before redirects,
                // without the trailing slash that the WebView adds.
                when {
                    isMenuOpen    -> closeMenu(bottomSheet, menuOverlay, fabMain)
                    webView.canGoBack() -> webView.goBack()
                    webView.originalUrl?.trimEnd('/') != URL_HOME -> webView.loadUrl(URL_HOME)
                    else -> { isEnabled = false; onBackPressedDispatcher.onBackPressed(); isEnabled = true }
                }
            }
        })
    }

    // ── Liquid Glass FAB ────────────────────────────────
    private fun applyLiquidGlass(fab: FloatingActionButton) {
        // Three layers form the background. A faint radial glow extends 6 dp past the button on
        // each side through negative insets, an oval body fills the button, and a white sheen sits
        // toward the top-left.
        val glow = GradientDrawable(
            GradientDrawable.Orientation.TL_BR,
            intArrayOf(
                "#553699FF".toColorInt(),
                "#223699FF".toColorInt(),
                Color.TRANSPARENT
            )
        ).apply {
            shape = GradientDrawable.OVAL
            gradientType = GradientDrawable.RADIAL_GRADIENT
            gradientRadius = dpToPx(36).toFloat()
        }

        // Main glass body — deep blue with white border
        val body = GradientDrawable(
            GradientDrawable.Orientation.TL_BR,
            intArrayOf(
                "#DD3699FF".toColorInt(),
                "#CC1A7AE0".toColorInt(),
                "#CC0F4FA8".toColorInt()
            )
        ).apply {
            shape = GradientDrawable.OVAL
            setStroke(dpToPx(2), "#70FFFFFF".toColorInt())
            cornerRadius = dpToPx(100).toFloat()
        }

        // Glass highlight — top-left white sheen
        val sheen = GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(
                "#80FFFFFF".toColorInt(),
                Color.TRANSPARENT
            )
        ).apply {
            shape = GradientDrawable.OVAL
        }

        val layers = LayerDrawable(arrayOf(glow, body, sheen))
        // With negative insets the glow draws outside the FAB's bounds. At density 2.0, each side
        // extends 12 px.
        layers.setLayerInset(0, -dpToPx(6), -dpToPx(6), -dpToPx(6), -dpToPx(6))
        layers.setLayerInset(1, 0, 0, 0, 0)
        // Insets of 8, 6, 20 and 28 dp (left, top, right, bottom) shrink the sheen into a small
        // oval in the upper-left.
        layers.setLayerInset(2, dpToPx(8), dpToPx(6), dpToPx(20), dpToPx(28))

        fab.background = layers
        fab.compatElevation = dpToPx(12).toFloat()

        // ✨ Slow breathing pulse — 3s cycle, scale 1.0 → 1.05 → 1.0
        fab.postDelayed({
            val pulseX = ObjectAnimator.ofFloat(fab, "scaleX", 1.0f, 1.05f, 1.0f).apply {
                duration = 3000
                repeatCount = ValueAnimator.INFINITE
                interpolator = AccelerateDecelerateInterpolator()
            }
            val pulseY = ObjectAnimator.ofFloat(fab, "scaleY", 1.0f, 1.05f, 1.0f).apply {
                duration = 3000
                repeatCount = ValueAnimator.INFINITE
                interpolator = AccelerateDecelerateInterpolator()
            }
            AnimatorSet().apply {
                playTogether(pulseX, pulseY)
                start()
            }
        }, 1200)
    }

    // ── Bottom sheet open / close ────────────────────────
    private fun openMenu(sheet: LinearLayout, overlay: View, fab: FloatingActionButton) {
        // The overlay is made visible at alpha 0 first, so it fades in rather than appearing at
        // once.
        overlay.visibility = View.VISIBLE
        overlay.alpha = 0f
        overlay.animate().alpha(1f).setDuration(220).start()

        sheet.visibility = View.VISIBLE
        // The sheet starts below its rest position by its height or 800 px, whichever is larger. A
        // sheet still GONE on first open measures 0, so 800 is used; a sheet 1100 px tall starts
        // 1100 px down.
        sheet.translationY = sheet.height.toFloat().coerceAtLeast(800f)
        sheet.animate().translationY(0f).setDuration(340).setInterpolator(DecelerateInterpolator(2f)).start()

        // Rotating the FAB 45° while shrinking it to 0.88 marks the open state; closeMenu restores
        // 0°, 1 and 1.
        fab.animate().rotation(45f).scaleX(0.88f).scaleY(0.88f).setDuration(260).start()
        // Set at once, so a second tap during the slide-in calls closeMenu. Its animate() calls
        // start new animations on the same properties.
        isMenuOpen = true
    }

    /**
     * Slides the sheet down by the same offset rule as openMenu. Both views are set to GONE only
     * in the end actions, after their animations finish.
     */
    fun closeMenu(sheet: LinearLayout, overlay: View, fab: FloatingActionButton) {
        sheet.animate()
            .translationY(sheet.height.toFloat().coerceAtLeast(800f))
            .setDuration(280).setInterpolator(AccelerateInterpolator(2f))
            .withEndAction { sheet.visibility = View.GONE }.start()

        overlay.animate().alpha(0f).setDuration(220)
            .withEndAction { overlay.visibility = View.GONE }.start()

        fab.animate().rotation(0f).scaleX(1f).scaleY(1f).setDuration(260).start()
        isMenuOpen = false
    }

    // ── Camera ──────────────────────────────────────────
    private fun launchCamera() {
        // The temporary file is wrapped as a content Uri through the FileProvider whose authority
        // is the package name plus ".provider". getUriForFile throws if no such provider covers
        // the file's directory, and that error, like a failed file creation or launch, answers
        // null.
        try {
            cameraImageUri = FileProvider.getUriForFile(this, "${packageName}.provider", createImageFile())
            cameraLauncher.launch(Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply { putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri) })
        } catch (e: Exception) { filePathCallback?.onReceiveValue(null); filePathCallback = null }
    }

    private fun createImageFile(): File {
        // createTempFile appends its own unique digits, so two calls within the same second still
        // get different files.
        val ts  = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        // This is an app-specific directory on shared storage. It may be null when that storage is
        // unavailable, and createTempFile then falls back to the system temp directory.
        val dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        return File.createTempFile("JPEG_${ts}_", ".jpg", dir)
    }

    /**
     * The result is truncated, not rounded: 10 dp at density 2.625 gives 26.25, which becomes 26
     * px.
     */
    private fun dpToPx(dp: Int): Int = (dp * resources.displayMetrics.density).toInt()
}
