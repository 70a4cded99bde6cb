/*
 * Stands in for what a phone and the web page do around the app, which Robolectric leaves out: it
 * launches MainActivity as Android would, posts the page's calls to the bridge's androidBridge
 * interface as Capacitor's native-bridge.js does, keeps every window.Capacitor.fromNative(...)
 * answer, and creates or destroys the service that the app asked Android to start or stop.
 */
package ru.weldatia.control

import android.app.Application
import android.content.pm.PackageInfo
import android.os.Looper
import com.getcapacitor.MessageHandler
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowWebView

internal class AppHost {
    val app: Application = RuntimeEnvironment.getApplication()
    val activity: MainActivity
    /** Every answer the bridge sent to the page, in order. */
    val answers = mutableListOf<JSONObject>()
    var service: ServiceController<WeldatiaService>? = null
        private set
    private var lastScript: String? = null
    private var nextCallback = 0

    init {
        // Robolectric has no WebView package; the bridge checks its version.
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply {
            packageName = "com.google.android.webview"
            versionName = "130.0.6723.58"
        })
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
    }

    /** Posts one call of the page and returns its callback id. */
    fun post(method: String, options: JSONObject = JSONObject()): String {
        val id = (++nextCallback).toString()
        val message = JSONObject()
            .put("type", "message")
            .put("callbackId", id)
            .put("pluginId", "Weldatia")
            .put("methodName", method)
            .put("options", options)
        val handler = shadowOf(activity.bridge.webView).getJavascriptInterface("androidBridge") as MessageHandler
        handler.postMessage(message.toString())
        return id
    }

    /** Posts a call and waits for its answer: {success, data} or {success: false, error}. */
    fun call(method: String, options: JSONObject = JSONObject()): JSONObject {
        val id = post(method, options)
        return await { answers.lastOrNull { it.getString("callbackId") == id } }
    }

    /** Calls and fails unless the call resolved; returns its data. */
    fun ok(method: String, options: JSONObject = JSONObject()): JSONObject {
        val answer = call(method, options)
        check(answer.getBoolean("success")) { "$method rejected: $answer" }
        return answer.optJSONObject("data") ?: JSONObject()
    }

    /** Runs what is due on the main thread, as Android would, until found gives a value. */
    fun <T> await(seconds: Int = 10, found: () -> T?): T {
        val deadline = System.currentTimeMillis() + seconds * 1000L
        while (true) {
            idle()
            found()?.let { return it }
            check(System.currentTimeMillis() < deadline) { "Nothing came in $seconds s" }
            Thread.sleep(10)
        }
    }

    /** Runs the main looper's due tasks one at a time, keeping each script that the bridge evaluates. */
    fun idle() {
        val looper = shadowOf(Looper.getMainLooper())
        serviceRequests()
        while (!looper.isIdle) {
            looper.runOneTask()
            val script = shadowOf(activity.bridge.webView).lastEvaluatedJavascript
            if (script != null && script !== lastScript) {
                lastScript = script
                script.removePrefix("window.Capacitor.fromNative(").takeIf { it != script }
                    ?.let { answers += JSONObject(it.removeSuffix(")")) }
            }
            serviceRequests()
        }
    }

    /** Android creates the service that the app asked to start, and destroys the one it or the app stopped. */
    private fun serviceRequests() {
        val shadowApp = shadowOf(app)
        shadowApp.nextStartedService?.let { intent ->
            val controller = service ?: Robolectric.buildService(WeldatiaService::class.java, intent).create()
            service = controller
            controller.withIntent(intent).startCommand(0, 1)
        }
        val running = service ?: return
        if (shadowApp.nextStoppedService != null || shadowOf(running.get()).isStoppedBySelf) {
            service = null
            running.destroy()
        }
    }
}
