/*
 * Runs one Bluetooth socket session with a device. It connects with a 15-second limit, then reads
 * framed messages on three channels while a writer coroutine drains queued outgoing frames into
 * the socket. Authorization is a challenge: the session sends its public key, signs the nonce the
 * device returns and then waits for a result record, with a timer that resets the attempt if the
 * device goes quiet. Once authorized, commands run one at a time and are matched to replies by id.
 * A state snapshot is kept current from full copies and index-keyed deltas, and link signals open
 * or close a WebSocket relay that forwards records both ways. Visible state changes are reported
 * through update.
 */
package ru.weldatia.control

import android.bluetooth.BluetoothSocket
import android.os.SystemClock
import android.util.Log
import java.io.IOException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.OkHttpClient

/**
 * nextId supplies the id for each command. update receives this session after its public state
 * changes.
 */
internal class SppSession(
    private val socket: BluetoothSocket,
    private val scope: CoroutineScope,
    private val client: OkHttpClient,
    private val nextId: () -> Long,
    private val update: (SppSession) -> Unit
) {
    /**
     * Queue of outgoing frames. The writer coroutine in run copies it to the socket, and close
     * ends it.
     */
    private val outgoing = SppWriter()

    var authorized = false
        private set

    /**
     * Stays true from sending the key request until result record 8 arrives or the authorization
     * timer fires. It makes a second authorize call a no-op.
     */
    private var authorizing = false
    var enrollment: Enrollment? = null
        private set
    /**
     * Kept across attempts, so a retry reuses the same key pair instead of creating a new one.
     */
    private var key: LocalKey? = null
    private var authorizationTimer: Job? = null
    var localError: String? = null
        private set

    private var relay: WssRelay? = null
    var relayStatus = "waiting"
        private set
    private val commandLock = Mutex()
    /**
     * Holds at most one id and its awaiting reply, because commandLock serialises command. Record
     * 17 completes it.
     */
    private var pending: Pair<Long, CompletableDeferred<ControlReply>>? = null

    var relayError: String? = null
        private set
    /**
     * Accepted snapshots have 11 entries, and entry 1 is their epoch.
     */
    var snapshot: List<*>? = null
        private set

    /**
     * Closing the socket makes the blocking read in run fail, which ends the session. runCatching
     * absorbs an exception thrown by close.
     */
    fun close() {
        outgoing.close()
        runCatching { socket.close() }
    }

    suspend fun run() {
        coroutineScope {
            // Gives up on the socket if connecting takes too long.
            val timeout = launch {
                delay(15_000)
                close()
            }
            try {
                try {
                    withContext(Dispatchers.IO) { socket.connect() }
                } catch (error: Exception) {
                    // The exception is rethrown after closing, so run ends without starting the
                    // reader or writer.
                    close()
                    throw error
                }
            } finally {
                // The timer is cancelled on success too. Otherwise it would close a working
                // connection 15 seconds after start.
                timeout.cancel()
            }
            val input = socket.inputStream
            val output = socket.outputStream
            // When writeTo returns or fails, the writer closes the session, so a write error also
            // ends the read loop.
            val writer = launch(Dispatchers.IO) {
                try {
                    outgoing.writeTo(output)
                } finally {
                    close()
                }
            }
            try {
                update(this@SppSession)
                // Authorization runs in a child coroutine so the loop below is already reading
                // when the challenge arrives.
                launch { authorize() }
                while (true) {
                    val frame = withContext(Dispatchers.IO) { SppFrame.read(input) }
                    // Channel 0 carries control records, 1 relayed data, 2 link signals.
                    when (frame.channel) {
                        CONTROL -> onControl(frame.body)
                        RELAY -> if (authorized) relay?.send(frame.body)
                        LINK -> if (authorized) onLink(frame.body)
                    }
                }
            } finally {
                relay?.close()
                authorizationTimer?.cancel()
                // A command still waiting fails at once instead of running into its 8-second
                // timeout.
                pending?.second?.completeExceptionally(IOException("Bluetooth-соединение закрыто"))
                close()
                writer.cancel()
            }
        }
    }

    suspend fun authorize() {
        if (authorized || authorizing) return
        authorizing = true
        localError = null
        try {
            // A new key is created on the IO dispatcher only the first time.
            val currentKey = withContext(Dispatchers.IO) { key ?: LocalKey() }
            key = currentKey
            val request = ControlRecord.encode(5, listOf(currentKey.publicKey))
            outgoing.send(CONTROL, request)
            // The device has 5 seconds to answer with challenge record 6, which replaces this
            // timer.
            scheduleAuthorizationTimeout(5_000)
        } catch (error: Exception) {
            // Clearing the flag lets a later call retry after a failed send.
            authorizing = false
            throw error
        }
        update(this)
    }

    suspend fun command(method: Int, args: List<Any?>): ControlReply = commandLock.withLock {
        check(authorized) { "Сначала подтвердите доступ к устройству" }
        // Method ids outside this set are rejected before anything is sent.
        require(method in setOf(1, 2, 3, 4, 5, 6, 16, 32, 33, 34)) { "Команда не поддерживается" }
        val id = nextId()
        val response = CompletableDeferred<ControlReply>()
        pending = id to response
        try {
            outgoing.send(CONTROL, ControlRecord.encode(16, listOf(id, method, args)))
            val reply = withTimeout(8_000) { response.await() }
            // The epoch is read after the reply arrives, so a snapshot from an older epoch is
            // discarded. For example, if the current epoch is 7, a reply carrying epoch 5 is
            // ignored.
            val epoch = (snapshot?.getOrNull(1) as? Long) ?: 0L
            if (method == 1 && reply.code == 0) applySnapshot(reply.result, epoch)
            reply
        } finally {
            pending = null
        }
    }

    /**
     * Only one timer exists at a time, because rescheduling cancels the previous one. run cancels
     * it in its cleanup, since it runs in the outer scope.
     */
    private fun scheduleAuthorizationTimeout(delayMillis: Long) {
        authorizationTimer?.cancel()
        authorizationTimer = scope.launch {
            delay(delayMillis)
            authorizing = false
            enrollment = null
            localError = "Истекло время подтверждения. Повторите попытку."
            update(this@SppSession)
        }
    }

    private suspend fun onControl(body: ByteArray) {
        val (type, values) = ControlRecord.decode(body)
        when (type) {
            6 -> {
                // A challenge is ignored unless an attempt is in progress.
                if (!authorizing || authorized) return
                require(values.size == 3)
                val nonce = values[0] as ByteArray
                val slots = (values[1] as List<*>).map { (it as Long).toInt() }
                val ttl = values[2] as Long
                // A failed require throws out of the read loop and ends the session.
                require(nonce.size == 32 && ttl in 1..30_000L)
                // An empty slot list means no enrollment. Otherwise there must be exactly three
                // slots, each between 1 and 3. With ttl 10000 the deadline is now plus 10 seconds,
                // and the timer fires after 10.5 seconds.
                require(slots.isEmpty() || slots.size == 3 && slots.all { it in 1..3 })
                if (slots.isNotEmpty()) enrollment = Enrollment(slots, SystemClock.elapsedRealtime() + ttl)
                scheduleAuthorizationTimeout(500 + ttl)
                update(this@SppSession)
                // key was set in authorize before the request went out.
                val signature = withContext(Dispatchers.IO) { checkNotNull(key).sign(nonce) }
                outgoing.send(CONTROL, ControlRecord.encode(7, listOf(signature)))
            }
            8 -> {
                require(values.size == 1)
                authorizationTimer?.cancel()
                authorizing = false
                enrollment = null
                // Code 0 grants access. 17 and 25 get specific messages, and any other code is
                // shown as is.
                authorized = values[0] == 0L
                localError = if (authorized) null else when (values[0]) {
                    17L -> "Откройте окно доступа кнопками на устройстве и повторите попытку."
                    25L -> "Истекло время подтверждения. Повторите попытку."
                    else -> "Устройство отклонило доступ (код ${values[0]})."
                }
                if (authorized) {
                    // After access is granted, the session sends record 9 with the current Unix
                    // time in seconds, then the link signal that enables the WebSocket.
                    outgoing.send(CONTROL, ControlRecord.encode(9, listOf(System.currentTimeMillis() / 1000)))
                    outgoing.send(LINK, byteArrayOf(WEBSOCKET_ENABLED.toByte(), 1))
                }
                update(this)
            }
            17 -> {
                require(values.size == 3)
                val id = pending?.first
                // A reply whose id does not match the pending command, such as a late reply for a
                // timed-out command, is dropped.
                if (id != null && values[0] == id) {
                    pending!!.second.complete(ControlReply((values[1] as Long).toInt(), values[2]))
                }
            }
            18 -> {
                require(values.size == 3)
                val epoch = (snapshot?.getOrNull(1) as? Long) ?: 0L
                // values[1] selects the kind of update: 1 is a full snapshot, 2 is a delta and 5
                // asks the session to fetch the snapshot again.
                when (values[1]) {
                    1L -> applySnapshot(values[2], epoch)
                    2L -> {
                        val current = snapshot ?: return
                        val delta = values[2] as List<*>
                        require(delta.size == 2)
                        val nextEpoch = delta[0] as Long
                        // A delta whose epoch is equal to the current one is still applied. Only
                        // an older epoch is skipped.
                        if (nextEpoch < epoch) return
                        val patch = delta[1] as Map<*, *>
                        val next = current.toMutableList()
                        // Entries 0 and 1 are not patchable; index 1 holds the epoch.
                        patch.forEach { (index, value) ->
                            val key = index as Long
                            // Indices outside 2 until size are ignored. With 11 entries, index 11
                            // or 12 changes nothing.
                            if (key in 2 until next.size) {
                                next[key.toInt()] = value
                            }
                        }
                        next[1] = nextEpoch
                        snapshot = next
                        update(this)
                    }
                    // The fetch runs in its own coroutine because command waits for a reply that
                    // this read loop must deliver. runCatching drops its failures.
                    5L -> scope.launch {
                        runCatching { command(1, emptyList()) }
                    }
                }
            }
        }
    }

    private fun applySnapshot(value: Any?, epoch: Long) {
        val next = value as? List<*> ?: return
        // A full snapshot is accepted only with 11 entries and an epoch no older than the current
        // one.
        if (next.size != 11 || (next[1] as Long) < epoch) return
        snapshot = next
        update(this)
    }

    private fun onLink(body: ByteArray) {
        // Link signals are single bytes. Bodies of any other length are ignored.
        if (body.size != 1) return
        when (body[0].unsigned()) {
            WEBSOCKET_OPEN -> {
                relay?.close()
                relayStatus = "connecting"
                update(this)
                // The old relay is closed first, and the identity check in onRelayEvent ignores
                // its later events.
                relay = WssRelay(client, scope, receive = ::onRelayEvent).also(WssRelay::open)
            }
            WEBSOCKET_CLOSE -> {
                relay?.close()
                relay = null
                relayStatus = "waiting"
                update(this)
            }
        }
    }

    private suspend fun onRelayEvent(owner: WssRelay, event: RelayEvent) {
        // Events from a replaced relay are ignored. For an inactive relay, only Closed gets
        // through.
        if (relay !== owner || !owner.active && event !is RelayEvent.Closed) return
        try {
            when (event) {
                RelayEvent.Open -> {
                    outgoing.send(LINK, byteArrayOf(RELAY_OPENED.toByte()), owner)
                    relayStatus = "connected"
                    relayError = null
                    update(this)
                }
                is RelayEvent.Record -> outgoing.send(RELAY, event.bytes, owner)
                is RelayEvent.Closed -> {
                    relay = null
                    relayStatus = "waiting"
                    relayError = event.reason
                    Log.w("WELDATIA", event.reason)
                    // Tells the device the relay has closed so it can stop sending relay frames.
                    outgoing.send(LINK, byteArrayOf(RELAY_CLOSED.toByte()))
                    update(this)
                }
            }
        } catch (error: IOException) {
            // A failed Bluetooth write ends the whole session.
            close()
        }
    }
}
