/*
 * Stands in for what a phone and the web page do around the app, which Robolectric leaves out: it
 * launches MainActivity as Android would, posts the page's calls to the bridge's androidBridge
 * interface as Capacitor's native-bridge.js does, keeps every window.Capacitor.fromNative(...)
 * answer, and creates or destroys the service that the app asked Android to start or stop.
 */
package ru.weldatia.control

import android.Manifest
import android.app.Activity
import android.app.Application
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Looper
import com.getcapacitor.MessageHandler
import java.time.Duration
import java.util.concurrent.CountDownLatch
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowWebView

internal class AppHost {
    val app: Application = RuntimeEnvironment.getApplication()
    val activity: MainActivity
    /** Every answer the bridge sent to the page, in order. */
    val answers: List<JSONObject>
        get() = Shadow.extract<ShadowScriptWebView>(activity.bridge.webView).scripts.mapNotNull { script ->
            script.removePrefix("window.Capacitor.fromNative(").takeIf { it != script }?.let { JSONObject(it.removeSuffix(")")) }
        }
    var service: ServiceController<WeldatiaService>? = null
        private set
    private var nextCallback = 0
    private val bonded = mutableSetOf<BluetoothDevice>()

    init {
        // A new process starts with the default status.
        WeldatiaService.status.value = LinkState()
        AndroidKeyStoreStandIn.install()
        RelayStandIn.start()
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

    /**
     * Posts a call, does what the user does meanwhile, and waits for its answer: {success, data}
     * or {success: false, error}.
     */
    fun call(method: String, options: JSONObject = JSONObject(), meanwhile: () -> Unit = {}): JSONObject {
        val id = post(method, options)
        meanwhile()
        return await { answers.lastOrNull { it.getString("callbackId") == id } }
    }

    /** Calls and fails unless the call resolved; returns its data. */
    fun ok(method: String, options: JSONObject = JSONObject(), meanwhile: () -> Unit = {}): JSONObject {
        val answer = call(method, options, meanwhile)
        check(answer.getBoolean("success")) { "$method rejected: $answer" }
        return answer.optJSONObject("data") ?: JSONObject()
    }

    /** Turns the adapter on and pairs one more device. */
    fun pair(address: String = "00:11:22:33:AA:BB", name: String = "Сварочный аппарат"): BluetoothDevice {
        val adapter = app.getSystemService(BluetoothManager::class.java).adapter
        shadowOf(adapter).setEnabled(true)
        return adapter.getRemoteDevice(address).also {
            shadowOf(it).setName(name)
            bonded += it
            shadowOf(adapter).setBondedDevices(bonded)
        }
    }

    /** Grants the nearby permission, pairs a device with the device stand-in on it and connects to it. */
    fun connect(setup: DeviceStandIn.() -> Unit = {}): DeviceStandIn {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val device = pair()
        val peer = DeviceStandIn(device).apply(setup)
        ok("start", JSONObject().put("address", device.address))
        await { peer.records.firstOrNull() }
        return peer
    }

    /** Puts a fresh device stand-in on the paired device's next socket, for the app's next try. */
    fun reconnect(setup: DeviceStandIn.() -> Unit = {}): DeviceStandIn {
        ShadowBluetoothDevice.reset()
        return DeviceStandIn(bonded.single()).apply(setup)
    }

    /** Lets the main thread's clock run on, as time passes on a phone. */
    fun later(millis: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
        idle()
    }

    /** Answers the permission prompt that the app opened, as the user would. */
    fun answerPrompt(grant: Boolean) {
        val prompt = await { shadowOf(activity).nextStartedActivityForResult }
        // Android marks the request open only after starting the prompt, on the plugin's thread:
        // answer once that thread is done, as no user could answer sooner.
        CountDownLatch(1).also { done -> activity.bridge.execute { done.countDown() } }.await()
        val names = prompt.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!
        if (grant) shadowOf(app).grantPermissions(*names)
        val result = Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(names.size) { if (grant) 0 else -1 })
        shadowOf(activity).receiveResult(prompt.intent, Activity.RESULT_OK, result)
    }

    /** Runs what is due on the main thread, as Android would, until found gives a value. */
    fun <T> await(found: () -> T?): T {
        val deadline = System.currentTimeMillis() + 10_000
        while (true) {
            idle()
            found()?.let { return it }
            check(System.currentTimeMillis() < deadline) { "Nothing came in 10 s; status ${WeldatiaService.status.value}" }
            Thread.sleep(10)
        }
    }

    /** Runs the main looper's due tasks, as Android would, and the service requests they make. */
    fun idle() {
        do {
            shadowOf(Looper.getMainLooper()).idle()
        } while (serviceRequests())
    }

    /** Android creates the service that the app asked to start, and destroys the one it or the app stopped. */
    private fun serviceRequests(): Boolean {
        val shadowApp = shadowOf(app)
        shadowApp.nextStartedService?.let { intent ->
            val controller = service ?: Robolectric.buildService(WeldatiaService::class.java, intent).create()
            service = controller
            controller.withIntent(intent).startCommand(0, 1)
            return true
        }
        val running = service ?: return false
        if (shadowApp.nextStoppedService == null && !shadowOf(running.get()).isStoppedBySelf) return false
        service = null
        running.destroy()
        return true
    }
}
