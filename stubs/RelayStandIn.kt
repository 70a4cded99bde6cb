/*
 * Stands in for the relay server gateway.example: a local TLS WebSocket server on mockwebserver,
 * on 127.0.0.1:443, that answers the upgrade with the subprotocol amai.v1 and sends back each
 * binary record it receives. Settings, not the app, point the app's own client and endpoint here:
 * surefire's jdk.net.hosts.file maps gateway.example to this machine, and start() names a trust
 * store holding this server's certificate before the app builds its client.
 */
package ru.weldatia.control

import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.util.concurrent.LinkedBlockingQueue
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.ByteString

internal object RelayStandIn {
    /** The subprotocol that the upgrade answers with; null answers with none. */
    @Volatile var protocol: String? = "amai.v1"
    /** The server's end of each WebSocket the app opened, newest last. */
    val sockets = LinkedBlockingQueue<WebSocket>()
    val received = LinkedBlockingQueue<ByteArray>()

    private val server by lazy {
        val certificate = HeldCertificate.Builder().addSubjectAlternativeName("gateway.example").build()
        val trust = File.createTempFile("relay-trust", ".p12").apply { deleteOnExit() }
        KeyStore.getInstance("PKCS12").apply {
            load(null)
            setCertificateEntry("gateway", certificate.certificate)
            trust.outputStream().use { store(it, "relay".toCharArray()) }
        }
        System.setProperty("javax.net.ssl.trustStore", trust.path)
        System.setProperty("javax.net.ssl.trustStorePassword", "relay")
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        MockWebServer().apply {
            useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest) = MockResponse().withWebSocketUpgrade(Echo).apply {
                    protocol?.let { setHeader("Sec-WebSocket-Protocol", it) }
                }
            }
            start(InetAddress.getByName("127.0.0.1"), 443)
        }
    }

    private object Echo : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            sockets += webSocket
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            received += bytes.toByteArray()
            webSocket.send(bytes)
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
        }
    }

    /** Starts the server once; call it before the app's service builds its client. */
    fun start() {
        server
    }
}
