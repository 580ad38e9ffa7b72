package com.example.tapcamera.ui.set

import android.os.Bundle
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import com.example.tapcamera.R
import kotlinx.android.synthetic.main.activity_web.*

/**
 * Shows the page of the "url" extra under the "tittle" extra.
 */
class WebActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web)
        back.setOnClickListener { finish() }
        web_title.text = intent.getStringExtra("tittle")
        web_view.settings.javaScriptEnabled = true
        // Links open inside this WebView.
        web_view.webViewClient = WebViewClient()
        web_view.loadUrl(intent.getStringExtra("url") ?: "")
    }
}
