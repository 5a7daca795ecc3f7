/*
 * Loads the URL passed as an extra into a JavaScript-enabled WebView and shows the passed title in
 * the toolbar. The close button reports RESULT_OK and finishes.
 */
package com.briverix.theglorioussons.ui.webview

import android.app.Activity
import android.os.Bundle
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.briverix.theglorioussons.R

class WebViewActivity : AppCompatActivity() {

    companion object {
        const val WEB_VIEW_DATA_URL_EXTRA = "WEB_VIEW_DATA_URL_EXTRA"
        const val WEB_VIEW_TITLE_EXTRA = "WEB_VIEW_TITLE_EXTRA"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_url_content)

        // Both extras are required, and a missing one closes the screen without loading anything.
        if (intent.hasExtra(WEB_VIEW_DATA_URL_EXTRA) && intent.hasExtra(WEB_VIEW_TITLE_EXTRA)) {
            val toolbarTitle = findViewById<TextView>(R.id.urlToolbarTitle)
            toolbarTitle.text = intent.getStringExtra(WEB_VIEW_TITLE_EXTRA)
            val webView = findViewById<WebView>(R.id.webView)
            webView.settings.javaScriptEnabled = true
            webView.loadUrl(intent.getStringExtra(WEB_VIEW_DATA_URL_EXTRA))
        } else {
            finish()
        }

        // This listener is still attached on the finish path, because finish() does not end
        // onCreate early.
        findViewById<TextView>(R.id.urlCloseButton).setOnClickListener {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

}
