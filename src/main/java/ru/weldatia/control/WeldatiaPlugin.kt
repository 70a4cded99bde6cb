/*
 * Exposes WeldatiaService to the Capacitor web layer. Each plugin method runs its work through
 * resolve, which resolves the call with a JSObject or rejects it with the exception message. load
 * forwards every status flow value to "status" listeners, and view shapes a LinkState into JSON.
 * toJson and fromJson convert between record values and org.json, with ByteArray rendered as hex.
 */
package ru.weldatia.control

import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.os.Build
import android.os.SystemClock
import com.getcapacitor.JSObject
import com.getcapacitor.PermissionState
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Map keys become strings, and bytes become two lowercase hex digits each, so bytes 10 and 255
 * become "0aff".
 */
internal fun toJson(value: Any?): Any = when (value) {
    null -> JSONObject.NULL
    is List<*> -> JSONArray(value.map { toJson(it) })
    is Map<*, *> -> JSONObject().also { json ->
        for ((key, item) in value) json.put(key.toString(), toJson(item))
    }

    is ByteArray -> value.joinToString("") { "%02x".format(it.unsigned()) }
    else -> value
}

/**
 * Object keys must be decimal integer strings: "7" becomes 7L, while "a" throws
 * NumberFormatException.
 */
internal fun fromJson(value: Any?): Any? = when (value) {
    JSONObject.NULL, null -> null
    is JSONArray -> List(value.length()) { fromJson(value.get(it)) }
    is JSONObject -> LinkedHashMap<Long, Any?>().also { map ->
        value.keys().forEach { map[it.toLong()] = fromJson(value.get(it)) }
    }

    else -> value
}

@CapacitorPlugin(
    name = "Weldatia",
    permissions = [
        Permission(alias = "nearby", strings = [android.Manifest.permission.BLUETOOTH_CONNECT]),
        Permission(alias = "notifications", strings = [android.Manifest.permission.POST_NOTIFICATIONS]),
    ]
)
class WeldatiaPlugin : Plugin() {
    /**
     * The SupervisorJob keeps one failing call from cancelling the others. The scope is cancelled
     * in handleOnDestroy.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    override fun load() {
        // StateFlow delivers its current value first, then each change.
        scope.launch { WeldatiaService.status.collect { notifyListeners("status", view(it)) } }
    }

    @PluginMethod
    fun initialize(call: PluginCall) = resolve(call) {
        // WeldatiaService.start returns quietly when permission, address or the enabled flag is
        // missing, so the current view still resolves.
        WeldatiaService.start(context)
        view()
    }

    @PluginMethod
    fun requestNearby(call: PluginCall) {
        if (context.hasBluetoothPermission()) devices(call)
        else requestPermissionForAlias("nearby", call, "nearbyResult")
    }

    @PermissionCallback
    fun nearbyResult(call: PluginCall) {
        if (context.hasBluetoothPermission()) devices(call)
        else call.reject("Разрешите приложению «ГОЛАСС» доступ к ближайшим устройствам.")
    }

    @PluginMethod
    fun devices(call: PluginCall) = resolve(call) {
        val granted = context.hasBluetoothPermission()
        val adapter = context.adapter()
        // Without permission or an enabled adapter the list is empty. Devices are sorted by name,
        // falling back to address.
        val bonded = if (granted && adapter?.isEnabled == true) {
            adapter.bondedDevices.sortedBy { it.name ?: it.address }.map { device ->
                JSObject().put("address", device.address).put("name", device.name ?: device.address)
            }
        } else emptyList()
        JSObject()
            .put("permission", granted)
            .put("enabled", granted && adapter?.isEnabled == true)
            .put("devices", JSONArray(bonded))
    }

    @PluginMethod
    fun bluetoothSettings(call: PluginCall) = resolve(call) {
        activity.startActivity(Intent("android.settings.BLUETOOTH_SETTINGS"))
        JSObject()
    }

    @PluginMethod
    fun start(call: PluginCall) = resolve(call) {
        check(context.hasBluetoothPermission()) { "Нужен доступ к Bluetooth" }
        val settings = Settings(context)
        // An address in the call overrides the saved one.
        val address = call.getString("address") ?: settings.address
        require(address != null && BluetoothAdapter.checkBluetoothAddress(address)) { "Выберите устройство" }
        // Only a new address must be bonded. The saved address is accepted even if it is no longer
        // bonded.
        if (address != settings.address) check(context.adapter()?.bondedDevices?.any { it.address == address } == true) {
            "Сначала сопрягите устройство в настройках Bluetooth"
        }
        settings.start(address)
        // settings.start runs first, because WeldatiaService.start reads the address and enabled
        // flag from Settings.
        WeldatiaService.start(context)
        view()
    }

    @PluginMethod
    fun requestNotifications(call: PluginCall) {
        // The call resolves with no result below API 33 or once the permission is granted or
        // denied. The prompt appears only in the PROMPT state.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            getPermissionState("notifications") != PermissionState.PROMPT
        ) call.resolve()
        else requestPermissionForAlias("notifications", call, "notificationsResult")
    }

    @PermissionCallback
    fun notificationsResult(call: PluginCall) = call.resolve()

    @PluginMethod
    fun stop(call: PluginCall) = resolve(call) {
        WeldatiaService.stop(context)
        JSObject()
    }

    @PluginMethod
    fun status(call: PluginCall) = resolve(call) { view() }

    @PluginMethod
    fun authorize(call: PluginCall) = resolve(call) {
        (WeldatiaService.instance ?: error("Запустите службу")).authorize()
        JSObject()
    }

    @PluginMethod
    fun command(call: PluginCall) = resolve(call) {
        val service = WeldatiaService.instance ?: error("Запустите службу")
        val method = call.getInt("method") ?: error("Укажите команду")
        // Missing args default to an empty list.
        val reply = service.command(method, fromJson(call.getArray("args") ?: JSONArray()) as List<*>)
        JSObject()
            .put("code", reply.code)
            .put("result", toJson(reply.result))
    }

    override fun handleOnDestroy() {
        scope.cancel()
    }

    /**
     * TimeoutCancellationException subclasses CancellationException, so it must be caught first.
     * Any other cancellation is rethrown so scope cancellation still propagates.
     */
    private fun resolve(call: PluginCall, work: suspend () -> JSObject) {
        scope.launch {
            try {
                call.resolve(work())
            } catch (e: TimeoutCancellationException) {
                call.reject("Устройство не ответило на команду.")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                call.reject(e.message ?: "Операция завершилась ошибкой.")
            }
        }
    }

    /**
     * device falls back to the saved address, then to JSON null. remainingMs is clamped, so a
     * deadline already 5 s past shows 0.
     */
    private fun view(state: LinkState = WeldatiaService.status.value) = JSObject()
        .put("running", state.running)
        .put("device", state.device ?: Settings(context).address ?: JSONObject.NULL)
        .put("bluetooth", state.bluetooth)
        .put("authorized", state.authorized)
        .put("snapshot", toJson(state.snapshot))
        .put("relay", state.relay)
        .put("error", state.error ?: JSONObject.NULL)
        .put("localError", state.localError ?: JSONObject.NULL)
        .put("relayError", state.relayError ?: JSONObject.NULL)
        .put("enrollment", state.enrollment?.let {
            JSObject()
                .put("buttons", JSONArray(it.buttons))
                .put("remainingMs", (it.deadline - SystemClock.elapsedRealtime()).coerceAtLeast(0L))
        } ?: JSONObject.NULL)
}
