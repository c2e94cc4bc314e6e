package com.melvira.tdlogger.host

import android.os.Handler
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import org.mozilla.javascript.Context
import org.mozilla.javascript.ScriptableObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/**
 * Stand-in for WebView's JavaScript engine (host part): a Robolectric shadow of [WebView] that loads a page's
 * `<script>` blocks (from `file:///android_asset/...` or given data) into Rhino with a `window` object, then
 * reports the page finished to the WebViewClient; `evaluateJavascript` runs the expression there and posts its
 * result to the callback on the main Looper as JSON text (`"null"` for undefined or a thrown error), as Android does.
 * Registered for the launcher and tests in src/test/resources/robolectric.properties.
 */
@Implements(WebView::class)
class RhinoWebView : ShadowWebView() {
    private var scope: ScriptableObject? = null
    private val main = Handler(Looper.getMainLooper())

    @Implementation
    override fun loadUrl(url: String) {
        super.loadUrl(url)
        val asset = url.removePrefix("file:///android_asset/")
        val page = runCatching { realView.context.assets.open(asset).use { String(it.readBytes(), Charsets.UTF_8) } }.getOrNull()
        load(url, page)
    }

    @Implementation
    override fun loadDataWithBaseURL(baseUrl: String?, data: String, mimeType: String?, encoding: String?, historyUrl: String?) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl)
        load(baseUrl, data)
    }

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        super.evaluateJavascript(script, callback)
        val result = run("(function(){var r=($script);return r===undefined?'null':JSON.stringify(r);})()")
        main.post { callback?.onReceiveValue(result ?: "null") }
    }

    private fun load(url: String?, page: String?) {
        scope = null
        if (page != null) {
            val cx = Context.enter()
            try {
                cx.languageVersion = Context.VERSION_ES6
                val global = cx.initStandardObjects()
                ScriptableObject.putProperty(global, "window", global)
                Regex("<script[^>]*>(.*?)</script>", RegexOption.DOT_MATCHES_ALL).findAll(page)
                    .forEach { cx.evaluateString(global, it.groupValues[1], url ?: "page", 1, null) }
                scope = global
            } catch (e: Exception) {
                System.err.println("RhinoWebView: $url: ${e.message}")
            } finally {
                Context.exit()
            }
        }
        main.post { webViewClient?.onPageFinished(realView as WebView, url) }
    }

    /** The expression's string value, or null when there is no page or it throws. */
    private fun run(js: String): String? {
        val global = scope ?: return null
        val cx = Context.enter()
        return try {
            Context.toString(cx.evaluateString(global, js, "evaluateJavascript", 1, null))
        } catch (e: Exception) {
            System.err.println("RhinoWebView: ${e.message}")
            null
        } finally {
            Context.exit()
        }
    }
}
