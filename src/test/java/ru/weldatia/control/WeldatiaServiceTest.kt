/*
 * These tests cover the foreground service's own reactions. The notification text follows the
 * relay first, then access, then Bluetooth. The notification's stop action ends everything.
 * Turning the adapter off and on tears the link down and reconnects. A bond change reconnects only
 * for the saved device. Each broadcast is followed by host.idle so the receivers have run before
 * the assertions.
 */
package ru.weldatia.control

import android.app.Notification
import android.app.NotificationManager
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Intent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager

@RunWith(RobolectricTestRunner::class)
class WeldatiaServiceTest {
    private val host = AppHost()
    private val status get() = WeldatiaService.status.value
    private val notifications get() = shadowOf(host.app.getSystemService(NotificationManager::class.java))
    /**
     * Reads the text of notification id 1 each time, so it reflects the latest update.
     */
    private val text get() = notifications.getNotification(1).extras.getCharSequence(Notification.EXTRA_TEXT).toString()
    private val adapter get() = host.app.getSystemService(BluetoothManager::class.java).adapter

    @After
    fun stopService() {
        host.service?.destroy()
    }

    private fun broadcast(intent: Intent) {
        host.app.sendBroadcast(intent)
        host.idle()
    }

    @Test
    fun theNotificationTextFollowsRelayThenAccessThenBluetooth() {
        val peer = host.connect { holdBack = setOf(5) }
        // While access is held back, the text shows Bluetooth connected and waiting for access.
        host.await { text.takeIf { it == "Bluetooth подключён. Ожидается доступ" } }
        peer.holdBack = emptySet()
        host.later(5_000)
        host.ok("authorize")
        host.await { text.takeIf { it == "Есть локальный доступ" } }
        peer.signal(WEBSOCKET_OPEN)
        // An open relay replaces the access text, so the relay takes precedence.
        host.await { text.takeIf { it == "Реле WSS подключено" } }
    }

    @Test
    fun theNotificationsStopActionStopsTheService() {
        host.connect()
        // The first action of notification 1 is the stop action; sending it stops the service,
        // clears the enabled setting and the instance.
        notifications.getNotification(1).actions[0].actionIntent.send()
        host.idle()
        assertNull(host.service)
        assertFalse(Settings(host.app).enabled)
        assertNull(WeldatiaService.instance)
    }

    @Test
    fun theAdapterTurningOffAndOnTearsDownAndReconnects() {
        val peer = host.connect()
        host.await { status.takeIf { it.authorized } }
        shadowOf(adapter).setEnabled(false)
        broadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF))
        // Turning the adapter off leaves the service running, with only the device and "off" in
        // the status, and releases the wake lock.
        assertEquals(LinkState(running = true, device = "00:11:22:33:AA:BB", bluetooth = "off"), status)
        assertEquals("Ожидание включения Bluetooth", text)
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
        peer.link.join()
        Thread.sleep(100)
        // With the adapter off, 5000 ms pass without a retry, so the status stays "off".
        host.later(5_000)
        assertEquals("off", status.bluetooth)
        shadowOf(adapter).setEnabled(true)
        host.reconnect()
        // The reconnect is armed before the STATE_ON broadcast, which brings the link back up to
        // authorized.
        broadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON))
        host.await { status.takeIf { it.authorized } }
    }

    @Test
    fun onlyABondChangeOfTheSavedDeviceReconnects() {
        val peer = host.connect()
        host.await { status.takeIf { it.authorized } }
        val other = adapter.getRemoteDevice("00:11:22:33:AA:CC")
        // A bond change of another device leaves the link and authorization untouched.
        broadcast(Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, other))
        assertTrue(peer.link.isAlive)
        assertTrue(status.authorized)
        val next = host.reconnect()
        val saved = adapter.getRemoteDevice("00:11:22:33:AA:BB")
        // A bond change of the saved device drops the old link and opens a new one, and the old
        // link thread then ends.
        broadcast(Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, saved))
        host.await { next.records.firstOrNull() }
        peer.link.join()
    }
}
