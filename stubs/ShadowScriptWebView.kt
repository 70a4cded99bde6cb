/*
 * Stands in for the page side of the system WebView: Robolectric's WebView runs no script and
 * keeps only the last one, so this keeps every script that the bridge evaluates, in order.
 */
package ru.weldatia.control

import android.webkit.ValueCallback
import android.webkit.WebView
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

@Implements(WebView::class)
class ShadowScriptWebView : ShadowWebView() {
    val scripts = CopyOnWriteArrayList<String>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script
        super.evaluateJavascript(script, callback)
    }
}
