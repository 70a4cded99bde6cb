/*
 * These tests check that the WSS relay ends on each server fault. The faults are a text message, a
 * record over 4096 bytes, a server close, and a missing amai.v1 subprotocol. Each one sets its own
 * relayError, returns the relay to "waiting" and sends RELAY_CLOSED to the device.
 */
package ru.weldatia.control

import okhttp3.WebSocket
import okio.ByteString.Companion.toByteString
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WssRelayTest {
    private val host = AppHost()
    private val status get() = WeldatiaService.status.value

    @After
    fun stopService() {
        host.service?.destroy()
        // RelayStandIn.protocol is shared by all tests, so it is put back after each.
        RelayStandIn.protocol = "amai.v1"
    }

    @Test
    fun theRelayEndsOnWhatTheServerGetsWrong() {
        val peer = host.connect()
        host.await { status.takeIf { it.authorized } }
        val cases = listOf<Triple<String, String?, (WebSocket) -> Unit>>(
            Triple("Сервер прислал текстовое сообщение вместо записи AMAI", "amai.v1") { it.send("текст") },
            Triple("Сервер прислал запись AMAI неверного размера", "amai.v1") { it.send(ByteArray(4097).toByteString()) },
            Triple("Сервер закрыл WSS (1001)", "amai.v1") { it.close(1001, null) },
            Triple("Сервер не подтвердил подпротокол amai.v1", null) {},
        )
        for ((reason, protocol, serverDoes) in cases) {
            RelayStandIn.protocol = protocol
            // Sockets and signals are cleared each round so the await and the check below see only
            // this case's socket and signal.
            RelayStandIn.sockets.clear()
            peer.signal(WEBSOCKET_OPEN)
            serverDoes(host.await { RelayStandIn.sockets.poll() })
            assertEquals(reason, host.await { status.relayError?.takeIf { it == reason } })
            // After each fault the relay returns to "waiting", so the next WEBSOCKET_OPEN can open
            // it again.
            assertEquals("waiting", status.relay)
            host.await { peer.signals.lastOrNull()?.takeIf { it == listOf(RELAY_CLOSED.toByte()) } }
            peer.signals.clear()
        }
    }
}
