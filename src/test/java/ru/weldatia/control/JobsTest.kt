/*
 * These tests drive each user-facing job through the host: opening the app, initialize, listing
 * nearby devices, choosing and connecting a device, local access, commands, the relay, stop,
 * notifications permission, keeping the link and starting after boot. They watch the shared
 * WeldatiaService.status value and the answers posted back to the page. DeviceStandIn plays the
 * paired device, and Robolectric shadows stand in for permissions, the socket and the wake lock.
 */
package ru.weldatia.control

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager

/** One test a job of the app, each entered where its user enters. */
@RunWith(RobolectricTestRunner::class)
class JobsTest {
    /**
     * JUnit makes a new instance per test, so each test gets its own host.
     */
    private val host = AppHost()
    /**
     * The status lives in WeldatiaService's companion, so it is read fresh on each access, not
     * captured once.
     */
    private val status get() = WeldatiaService.status.value

    @After
    fun stopService() {
        // Destroys a service the test left running so it does not carry into the next test; the
        // call is skipped when none was started.
        host.service?.destroy()
    }

    /**
     * Picks the answers whose callbackId matches the id that post returned for addListener, and
     * keeps their data objects in arrival order.
     */
    private fun events(listener: String) = host.answers.filter { it.getString("callbackId") == listener }.map { it.getJSONObject("data") }

    /** A paired device with the device stand-in on it, permitted and saved as by an earlier start. */
    private fun savedDevice() = host.pair().also {
        shadowOf(host.app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        DeviceStandIn(it)
        // Saving the address through Settings.start is what initialize and the boot broadcast look
        // for before starting the service.
        Settings(host.app).start(it.address)
    }

    @Test
    fun openTheApp() {
        assertNotNull(host.activity.bridge.getPlugin("Weldatia"))
        assertEquals("ГОЛАСС", host.activity.getString(R.string.app_name))
        // post returns the callback id, and events use it to find this listener's events.
        val listener = host.post("addListener", JSONObject().put("eventName", "status"))
        // The plugin's thread takes calls in order: once status answers, the listener is added.
        host.ok("status")
        // Setting the status value directly should reach the page as a status event without any
        // call being made.
        WeldatiaService.status.value = LinkState(bluetooth = "off")
        assertEquals("off", host.await { events(listener).lastOrNull() }.getString("bluetooth"))
    }

    @Test
    fun initializeAndStatus() {
        val device = savedDevice()
        val view = host.ok("initialize")
        // The initialize answer carries exactly these ten status keys, compared after sorting.
        assertEquals(
            listOf("authorized", "bluetooth", "device", "enrollment", "error", "localError", "relay", "relayError", "running", "snapshot"),
            view.keys().asSequence().sorted().toList(),
        )
        assertNotNull(host.service)
        host.await { status.takeIf { it.bluetooth == "connected" } }
        assertEquals(device.address, host.ok("status").getString("device"))
    }

    @Test
    fun nearbyDevices() {
        // The devices are paired in reverse order of their names, so the assertions below show the
        // list is sorted by name.
        host.pair("00:11:22:33:AA:02", "Б")
        host.pair("00:11:22:33:AA:01", "А")
        // A denied prompt makes the call fail with this message, and a later granted prompt lists
        // the devices.
        val denied = host.call("requestNearby") { host.answerPrompt(grant = false) }
        assertEquals("Разрешите приложению «ГОЛАСС» доступ к ближайшим устройствам.", denied.getJSONObject("error").getString("message"))
        val listed = host.ok("requestNearby") { host.answerPrompt(grant = true) }
        assertTrue(listed.getBoolean("permission") && listed.getBoolean("enabled"))
        val devices = listed.getJSONArray("devices")
        assertEquals(listOf("А", "Б"), List(devices.length()) { devices.getJSONObject(it).getString("name") })
        assertEquals("00:11:22:33:AA:01", devices.getJSONObject(0).getString("address"))
    }

    @Test
    fun bluetoothSettings() {
        host.ok("bluetoothSettings")
        assertEquals("android.settings.BLUETOOTH_SETTINGS", shadowOf(host.activity).nextStartedActivity.action)
    }

    @Test
    fun chooseADeviceAndConnect() {
        shadowOf(host.app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val device = host.pair()
        val socket = shadowOf(DeviceStandIn(device).socket)
        // Blocking connect holds the socket in its connect step so the "connecting" state can be
        // seen before it is released.
        socket.blockConnect()
        host.ok("start", JSONObject().put("address", device.address))
        host.await { status.takeIf { it.bluetooth == "connecting" } }
        socket.unblockConnect()
        host.await { status.takeIf { it.bluetooth == "connected" } }
        // A successful start saves the chosen address.
        assertEquals(device.address, Settings(host.app).address)
        val notifications = shadowOf(host.app.getSystemService(NotificationManager::class.java)).allNotifications
        // Exactly one notification is expected while connected.
        assertEquals(1, notifications.size)
    }

    @Test
    fun localAccess() {
        val peer = host.connect { slots = listOf(3, 1, 2); holdBack = setOf(7) }
        host.await { peer.records.find { it.first == 7 } }
        val enrollment = host.ok("status").getJSONObject("enrollment")
        assertEquals("[3,1,2]", enrollment.getJSONArray("buttons").toString())
        // The remaining time is between 1 and 10 000 ms, and 10 000 + 500 is the 10 500 ms the
        // clock is moved below.
        assertTrue(enrollment.getLong("remainingMs") in 1..10_000)
        // Unanswered, the attempt ends at ttl + 500 ms; the next one goes through.
        host.later(10_500)
        assertNull(status.enrollment)
        peer.holdBack = emptySet()
        host.ok("authorize")
        host.await { peer.signals.firstOrNull() }
        // The records are 5 and 7 for the first attempt, 5 and 7 again for the retry after
        // authorize, then 9.
        assertEquals(listOf(5, 7, 5, 7, 9), peer.records.map { it.first })
        assertEquals(listOf<Byte>(4, 1), peer.signals.first())
        assertTrue(status.authorized)
        assertNull(status.localError)
    }

    @Test
    fun deviceCommand() {
        val peer = host.connect()
        host.await { status.takeIf { it.authorized } }
        val reply = host.ok("command", JSONObject().put("method", 1).put("args", JSONArray()))
        assertEquals(0, reply.getInt("code"))
        assertEquals(JSONArray(peer.snapshot).toString(), reply.getJSONArray("result").toString())
        assertEquals(peer.snapshot, status.snapshot)
        peer.pushDelta(2, mapOf(4L to "горячо"))
        host.await { status.snapshot?.takeIf { it[4] == "горячо" } }
        // After the delta, field 4 holds the new text and field 1 reads 2.
        assertEquals(2L, status.snapshot!![1])
    }

    @Test
    fun wssRelay() {
        val peer = host.connect()
        host.await { status.takeIf { it.authorized } }
        peer.signal(WEBSOCKET_OPEN)
        host.await { status.takeIf { it.relay == "connected" } }
        host.await { peer.signals.lastOrNull()?.takeIf { it == listOf(RELAY_OPENED.toByte()) } }
        // At 1000 bytes the record is more than RELAY_CHUNK (512), so it crosses the link in more
        // than one frame.
        val record = ByteArray(1000) { it.toByte() }
        // RelayStandIn.received is shared by all tests, so it is cleared before this record is
        // sent.
        RelayStandIn.received.clear()
        peer.relay(record)
        assertTrue(host.await { RelayStandIn.received.poll() }.contentEquals(record))
        // The same bytes also come back to the device through the relay.
        assertTrue(host.await { peer.relayed.firstOrNull() }.contentEquals(record))
        peer.signal(WEBSOCKET_CLOSE)
        host.await { status.takeIf { it.relay == "waiting" } }
    }

    @Test
    fun stop() {
        val peer = host.connect()
        host.await { peer.signals.firstOrNull() }
        host.ok("stop")
        assertNull(host.service)
        assertFalse(Settings(host.app).enabled)
        // The closed link ends the session's read after the service is gone.
        peer.link.join()
        Thread.sleep(100)
        host.idle()
        // After stop the status is reset to one carrying only the saved device.
        assertEquals(LinkState(device = Settings(host.app).address), status)
        assertEquals("00:11:22:33:AA:BB", host.ok("status").getString("device"))
    }

    @Test
    fun notificationsPermission() {
        host.ok("requestNotifications") { host.answerPrompt(grant = true) }
        // A second request after the grant answers without prompting again, so no activity is
        // started for a result.
        host.ok("requestNotifications")
        assertNull(shadowOf(host.activity).nextStartedActivityForResult)
    }

    @Test
    fun keepTheLink() {
        val peer = host.connect()
        host.await { status.takeIf { it.authorized } }
        // The wake lock is held while access is authorized and released once the link drops.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        peer.drop()
        host.await { status.takeIf { it.bluetooth == "retrying" } }
        assertEquals("Соединение прервано. Повторное подключение через 5 секунд.", status.error)
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
        host.reconnect()
        // Moving the clock 5000 ms reaches the retry delay named in the error text; reconnect was
        // armed first so the retry finds a device.
        host.later(5_000)
        host.await { status.takeIf { it.authorized } }
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
    }

    @Test
    fun afterBoot() {
        savedDevice()
        // The boot broadcast alone starts the service, because savedDevice stored an enabled
        // address.
        host.app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        host.await { host.service }
        host.await { status.takeIf { it.bluetooth == "connected" } }
    }
}
