/*
 * These tests check the plugin's guards and its JSON conversions. start needs permission, an exact
 * bonded address or a saved one. initialize starts nothing without a saved, enabled device.
 * command needs the service, authorized access and an allowed method, and devices are empty when
 * the adapter is off. The last test converts byte arrays, maps and nulls to and from JSON.
 */
package ru.weldatia.control

import android.Manifest
import android.bluetooth.BluetoothManager
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WeldatiaPluginTest {
    private val host = AppHost()
    private val status get() = WeldatiaService.status.value

    @After
    fun stopService() {
        host.service?.destroy()
    }

    /**
     * Makes the call and returns its error message; the call is expected to be rejected.
     */
    private fun rejection(method: String, options: JSONObject = JSONObject()) =
        host.call(method, options).getJSONObject("error").getString("message")

    @Test
    fun startChecksPermissionAddressAndBond() {
        host.pair()
        val address = { value: String -> JSONObject().put("address", value) }
        // Permission is checked before the address, so even the paired address is refused here.
        assertEquals("Нужен доступ к Bluetooth", rejection("start", address("00:11:22:33:AA:BB")))
        shadowOf(host.app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        // The lowercase form of the paired address is refused, so the address must match exactly.
        assertEquals("Выберите устройство", rejection("start", address("00:11:22:33:aa:bb")))
        assertEquals("Выберите устройство", rejection("start"))
        assertEquals("Сначала сопрягите устройство в настройках Bluetooth", rejection("start", address("00:11:22:33:44:55")))
        // The saved address needs no bond check; the service then waits for pairing.
        Settings(host.app).start("00:11:22:33:44:55")
        host.ok("start")
        host.await { status.takeIf { it.bluetooth == "unpaired" } }
    }

    @Test
    fun initializeStartsNothingWithoutASavedEnabledDevice() {
        shadowOf(host.app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        host.ok("initialize")
        assertNull(host.service)
        Settings(host.app).start(host.pair().address)
        // After stop the address stays saved but disabled, and initialize still starts nothing.
        Settings(host.app).stop()
        host.ok("initialize")
        assertNull(host.service)
    }

    @Test
    fun commandsNeedTheServiceAccessAndAnAllowedMethod() {
        val command = { method: Int -> JSONObject().put("method", method) }
        assertEquals("Запустите службу", rejection("command", command(1)))
        // While record 5 is held back the service runs, but commands are refused until access is
        // authorized.
        val peer = host.connect { holdBack = setOf(5) }
        assertEquals("Сначала подтвердите доступ к устройству", rejection("command", command(1)))
        peer.holdBack = emptySet()
        // Moving 5000 ms lets the held-back attempt time out, so authorize starts a new one.
        host.later(5_000)
        host.ok("authorize")
        host.await { status.takeIf { it.authorized } }
        // Method 7 is not in the allowed set, and a call with no method gets its own message.
        assertEquals("Команда не поддерживается", rejection("command", command(7)))
        assertEquals("Укажите команду", rejection("command"))
    }

    @Test
    fun devicesAreEmptyWhenBluetoothIsOff() {
        shadowOf(host.app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        host.pair()
        shadowOf(host.app.getSystemService(BluetoothManager::class.java).adapter).setEnabled(false)
        val listed = host.ok("devices")
        // The device is paired, yet with the adapter off the list is empty and only the permission
        // flag is true.
        assertEquals("{\"permission\":true,\"enabled\":false,\"devices\":[]}", listed.toString())
    }

    @Test
    fun bytesAndMapsCrossToAndFromJson() {
        // Byte arrays become lowercase two-digit hex, so -1 gives "ff".
        assertEquals("00ff10", toJson(byteArrayOf(0, -1, 16)))
        // Long map keys become JSON object keys, and nested bytes become hex too.
        assertEquals("{\"1\":[null,\"00\"]}", toJson(mapOf(1L to listOf(null, byteArrayOf(0)))).toString())
        // In the other direction, object keys come back as Long while numbers stay Int and nulls
        // are kept.
        assertEquals(listOf(mapOf(2L to listOf(1, null)), null), fromJson(JSONArray("[{\"2\":[1,null]},null]")))
    }
}
