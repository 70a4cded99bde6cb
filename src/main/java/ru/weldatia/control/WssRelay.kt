/*
 * Relays byte records in both directions between a caller and a WebSocket server. open() starts
 * two coroutines and the socket. The downlink coroutine hands each event from the socket listener
 * to the receive callback. The uplink coroutine turns chunks from send() into records through
 * SerialRecords and writes each one to the socket, waiting while the socket queue is full. Every
 * error path goes through fail(), which reports a single Closed event.
 */
package ru.weldatia.control

import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString

/**
 * Shared limit for a stalled socket queue and for a blocked incoming queue; sendRecord converts it
 * to nanoseconds.
 */
private const val STALL_MS = 10_000L

private const val WSS_QUEUE_BYTES = 64L * 1024

const val WSS_PROTOCOL = "amai.v1"

internal const val WSS_ENDPOINT = "wss://gateway.example/ws/amai/"

class WssRelay(
    private val client: WebSocket.Factory,
    private val scope: CoroutineScope,
    private val endpoint: String = WSS_ENDPOINT,
    private val receive: suspend WssRelay.(RelayEvent) -> Unit,
) {
    /**
     * Bounded at 16 events; when it is full, publish blocks the socket thread instead of dropping
     * events.
     */
    private val incoming = Channel<RelayEvent>(capacity = 16)
    private val outgoing = Channel<ByteArray>(capacity = 16)
    /**
     * Set once by stop(), so only the first fail() reason is reported.
     */
    private val stopped = AtomicBoolean(false)
    @Volatile
    private var socket: WebSocket? = null
    private var downlink: Job? = null
    private var uplink: Job? = null

    /**
     * Already true before onOpen; it only means the relay has not stopped.
     */
    val active: Boolean get() = !stopped.get()

    fun open() {
        downlink = scope.launch {
            try {
                for (event in incoming) receive(event)
            } catch (error: IOException) {
                fail(error.message ?: "Не удалось передать данные по Bluetooth")
            }
        }
        uplink = scope.launch {
            val records = SerialRecords()
            val ready = mutableListOf<ByteArray>()
            try {
                for (chunk in outgoing) {
                    // One chunk may complete zero or several records; clearing ready stops a
                    // record from being sent twice.
                    records.receive(chunk) { ready += it }
                    ready.forEach { sendRecord(it) }
                    ready.clear()
                }
            } catch (error: IOException) {
                fail(error.message ?: "Ошибка передачи на сервер")
            }
        }
        val request = Request.Builder()
            .url(endpoint)
            .header("Sec-WebSocket-Protocol", WSS_PROTOCOL)
            .build()
        val opened = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                // The server must echo the amai.v1 subprotocol, otherwise the relay closes without
                // publishing Open.
                if (response.header("Sec-WebSocket-Protocol") == WSS_PROTOCOL) publish(RelayEvent.Open)
                else fail("Сервер не подтвердил подпротокол amai.v1")
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                // An empty frame (size 0) or one longer than MAX_RECORD closes the relay.
                if (bytes.size !in 1..MAX_RECORD) {
                    fail("Сервер прислал запись AMAI неверного размера")
                    return
                }
                publish(RelayEvent.Record(bytes.toByteArray()))
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                fail("Сервер прислал текстовое сообщение вместо записи AMAI")
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // Answers the server's close with a normal 1000 code before reporting the closure.
                webSocket.close(1000, null)
                fail("Сервер закрыл WSS ($code)")
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                val code = response?.code
                fail(
                    if (code != null) "Сервер отклонил WSS (HTTP $code)" else "Связь с сервером прервана (${t.javaClass.simpleName})",
                )
            }
        })
        socket = opened
        // stop() may run inside newWebSocket before socket is assigned; its socket?.cancel() then
        // sees null, so the new socket is cancelled here.
        if (!active) opened.cancel()
    }

    suspend fun send(chunk: ByteArray) {
        if (!active) return
        try {
            outgoing.send(chunk)
        } catch (e: CancellationException) {
            // A send into the cancelled outgoing channel is ignored, but cancellation of the
            // caller's own coroutine is rethrown.
            coroutineContext.ensureActive()
        }
    }

    private suspend fun sendRecord(record: ByteArray) {
        // A record that arrives before the socket is assigned fails the uplink with an
        // IOException.
        val connection = socket ?: throw IOException("Сервер ещё не подключён")
        // With 62,000 bytes queued, a 5,000-byte record gives 67,000 > 65,536, so the loop waits.
        var lastQueued = connection.queueSize()
        var stalledSince = System.nanoTime()
        // Wait while the socket queue would exceed 64 KiB; give up after 10 s without progress.
        while (lastQueued + record.size > WSS_QUEUE_BYTES) {
            delay(20)
            val queued = connection.queueSize()
            // Only a shrinking queue counts as progress; a full queue that holds steady for 10 s fails.
            if (queued < lastQueued) stalledSince = System.nanoTime()
            else if (System.nanoTime() - stalledSince >= STALL_MS * 1_000_000) {
                throw IOException("Сервер не принимает данные WSS 10 с (${queued} байт в очереди)")
            }
            lastQueued = queued
        }
        // send() returns false once the socket is closing or closed.
        if (!connection.send(record.toByteString())) throw IOException("Серверное соединение WSS закрыто")
    }

    private fun publish(event: RelayEvent) {
        if (!active) return
        if (incoming.trySend(event).isSuccess) return
        // Queue is full: block the socket thread for up to 10 s instead of dropping the record.
        try {
            val queued = runBlocking {
                withTimeoutOrNull(STALL_MS) {
                    incoming.send(event)
                    true
                } == true
            }
            if (queued) return
        } catch (e: CancellationException) {
            return
        }
        fail("Устройство не принимает данные от сервера по Bluetooth 10 с")
    }

    private fun fail(reason: String) {
        if (!stop()) return
        // Closed goes through a new coroutine because incoming has already been cancelled.
        scope.launch { receive(RelayEvent.Closed(reason)) }
    }

    private fun stop(): Boolean {
        // The compare-and-set lets only one caller run the teardown, even from different threads.
        if (!stopped.compareAndSet(false, true)) return false
        incoming.cancel()
        outgoing.cancel()
        downlink?.cancel()
        uplink?.cancel()
        socket?.cancel()
        return true
    }

    fun close() {
        // A caller-initiated close produces no Closed event.
        stop()
    }
}
