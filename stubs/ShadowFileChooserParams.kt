// Stand-in for the WebView provider's part of WebChromeClient.FileChooserParams.parseResult, which
// Robolectric cannot run (it has no WebView provider). A Robolectric shadow, registered in
// src/test/resources/robolectric.properties for the tests and the start.
package com.garroro.asigoro.stubs

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.WebChromeClient
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(WebChromeClient.FileChooserParams::class)
class ShadowFileChooserParams {
    companion object {
        // RESULT_OK with a result intent answers the URI that it carries; anything else, null.
        @JvmStatic
        @Implementation
        fun parseResult(resultCode: Int, data: Intent?): Array<Uri>? =
            data?.data?.takeIf { resultCode == Activity.RESULT_OK }?.let { arrayOf(it) }
    }
}
