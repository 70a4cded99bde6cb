/*
 * Queues outbound packets in two bounded channels and drains them onto one output stream from the
 * writeTo loop. Relay traffic has a one-slot queue, so a relay sender suspends while one packet
 * waits; every other channel shares an 8-slot queue. close ends both the loop and any pending
 * sends.
 */
package ru.weldatia.control

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.OutputStream
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.selects.select

/** Fair upstream writer for one SPP link; relay is capped at one idle chunk buffered ahead. */
internal class SppWriter {
    private data class Packet(val channel: Int, val bytes: ByteArray, val owner: WssRelay?)
    private val control = Channel<Packet>(8)
    private val relay = Channel<Packet>(1)

    suspend fun send(channel: Int, bytes: ByteArray, owner: WssRelay? = null) {
        /**
         * Only channel RELAY uses the relay queue; all other channel numbers go to the control
         * queue.
         */
        try {
            (if (channel == RELAY) relay else control).send(Packet(channel, bytes, owner))
        } catch (e: CancellationException) {
            // A cancelled caller propagates its own cancellation; a closed writer becomes an I/O error.
            coroutineContext.ensureActive()
            throw IOException("Bluetooth-соединение закрыто", e)
        }
    }

    /**
     * Cancelling both queues drops buffered packets, makes writeTo return and turns suspended
     * sends into IOException.
     */
    fun close() {
        control.cancel()
        relay.cancel()
    }

    suspend fun writeTo(output: OutputStream) {
        var relayFirst = false
        while (true) {
            // select favours its first clause when both queues are ready, so the queue not served
            // last is tried first.
            val first = if (relayFirst) relay else control
            val second = if (relayFirst) control else relay
            val packet = select<Packet?> {
                first.onReceiveCatching { it.getOrNull() }
                second.onReceiveCatching { it.getOrNull() }
            } ?: return
            relayFirst = packet.channel != RELAY
            if (packet.owner != null && !packet.owner.active) continue
            if (packet.channel == RELAY) {
                val buffer = ByteArrayOutputStream()
                // The record is length-prefixed, then cut into 512-byte frames, each headed by the
                // channel byte and a little-endian chunk size: 1000 bytes become 1002, framed as
                // 512 (header 1, 0, 2) and 490 (header 1, 0xEA, 1).
                serialRecord(packet.bytes).asList().chunked(RELAY_CHUNK).forEach { chunk ->
                    buffer.write(RELAY)
                    buffer.write(chunk.size)
                    buffer.write(chunk.size ushr 8)
                    buffer.write(chunk.toByteArray())
                }
                output.write(buffer.toByteArray())
            } else output.write(SppFrame(packet.channel, packet.bytes).encode())
        }
    }
}
