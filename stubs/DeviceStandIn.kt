/*
 * Stands in for the welding device at the far end of the Bluetooth serial link. It takes the
 * device's ends of the socket that Robolectric's ShadowBluetoothDevice hands out and speaks SPP
 * frames and control records there: it checks the app's local authorization, answers commands,
 * keeps what the app sends, and on its caller's word sends control records (snapshots, deltas,
 * refresh requests), link signals and relay records, or drops the link.
 */
package ru.weldatia.control

import android.bluetooth.BluetoothDevice
import java.security.KeyFactory
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import org.robolectric.Shadows.shadowOf

internal class DeviceStandIn(device: BluetoothDevice) {
    val socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"))
    private val toPhone = shadowOf(socket).inputStreamFeeder
    private val fromPhone = shadowOf(socket).outputStreamSink
    private val relayRecords = SerialRecords()
    private var key: PublicKey? = null
    private var nonce = ByteArray(0)
    private var pushes = 0L

    /** Enrollment buttons that a challenge asks for; a sound device asks for none or three in 1..3. */
    @Volatile var slots: List<Int> = emptyList()
    @Volatile var ttl = 10_000L
    /** With the access window closed, a good signature gets 17. */
    @Volatile var windowOpen = true
    /** Types of the app's records that the device leaves unanswered. */
    @Volatile var holdBack: Set<Int> = emptySet()
    /** The 11 entries that command 1 returns; index 1 is the epoch. */
    @Volatile var snapshot: List<Any?> = List(11) { if (it == 1) 1L else it.toLong() }

    /** What the app sent: control records (type, fields), link signals, relay records. */
    val records = CopyOnWriteArrayList<Pair<Int, List<*>>>()
    val signals = CopyOnWriteArrayList<List<Byte>>()
    val relayed = CopyOnWriteArrayList<ByteArray>()

    /** Reads the app's side until the link is down. */
    val link = thread(isDaemon = true, name = "device stand-in") {
        var connected = false
        try {
            while (true) {
                // The pipe tells no close: the link is down once the app's socket no longer
                // says connected.
                if (fromPhone.available() == 0) {
                    if (socket.isConnected) connected = true else if (connected) break
                    Thread.sleep(2)
                    continue
                }
                receive(SppFrame.read(fromPhone))
            }
        } finally {
            drop()
        }
    }

    private fun receive(frame: SppFrame) {
        when (frame.channel) {
            CONTROL -> {
                val (type, fields) = ControlRecord.decode(frame.body)
                records += type to fields
                if (type !in holdBack) answer(type, fields)
            }
            LINK -> signals += frame.body.toList()
            RELAY -> relayRecords.receive(frame.body) { relayed += it }
        }
    }

    private fun answer(type: Int, fields: List<*>) {
        when (type) {
            5 -> {
                key = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(fields[0] as ByteArray))
                nonce = ByteArray(32).also(SecureRandom()::nextBytes)
                control(6, nonce, slots, ttl)
            }
            7 -> control(
                8,
                when {
                    !verifies(fields[0] as ByteArray) -> 1
                    !windowOpen -> 17
                    else -> 0
                },
            )
            16 -> control(17, fields[0], 0, if (fields[1] == 1L) snapshot else null)
        }
    }

    private fun verifies(signature: ByteArray) = Signature.getInstance("SHA256withECDSA").run {
        initVerify(key ?: return false)
        update("AMAI-LOCAL-V1\u0000".toByteArray(Charsets.US_ASCII))
        update(nonce)
        verify(signature)
    }

    /** Sends one control record to the app. */
    fun control(type: Int, vararg fields: Any?) = send(CONTROL, ControlRecord.encode(type, fields.toList()))

    /** Changes the entries of patch, sets the epoch and pushes the delta. */
    fun pushDelta(epoch: Long, patch: Map<Long, Any?>) {
        snapshot = snapshot.mapIndexed { index, value -> if (index == 1) epoch else patch.getOrElse(index.toLong()) { value } }
        control(18, ++pushes, 2, listOf(epoch, patch))
    }

    fun requestRefresh() = control(18, ++pushes, 5, null)

    fun signal(value: Int) = send(LINK, byteArrayOf(value.toByte()))

    /** Sends one relay record with its length prefix, in channel-1 chunks of at most 512 bytes. */
    fun relay(record: ByteArray) = serialRecord(record).asList().chunked(RELAY_CHUNK).forEach { send(RELAY, it.toByteArray()) }

    @Synchronized
    private fun send(channel: Int, body: ByteArray) {
        toPhone.write(SppFrame(channel, body).encode())
        toPhone.flush()
    }

    /** Ends the link: the app's next read finds the stream closed. */
    fun drop() = runCatching { toPhone.close() }
}
