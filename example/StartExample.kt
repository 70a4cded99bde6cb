/*
 * The start: Android (Robolectric) launches the real app, and this plays the web page's part,
 * posting its calls to the bridge and printing each answer and status event that comes back.
 * Run it with: mvn -B -ntp -q test -Dtest=StartExample
 */
package ru.weldatia.control

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartExample {
    private lateinit var host: AppHost
    private var shown = 0

    private fun show(step: String) {
        println("== $step")
        while (shown < host.answers.size) println(host.answers[shown++])
    }

    @Test
    fun start() {
        host = AppHost()
        val device = host.pair()
        host.post("addListener", JSONObject().put("eventName", "status"))
        host.ok("initialize")
        show("initialize")
        host.ok("requestNearby") { host.answerPrompt(grant = true) }
        show("requestNearby, granted at the prompt")
        val peer = DeviceStandIn(device)
        host.ok("devices")
        show("devices")
        host.ok("start", JSONObject().put("address", device.address))
        host.await { WeldatiaService.status.value.authorized.takeIf { it } }
        show("start: connected, then authorized")
        host.ok("status")
        host.ok("authorize")
        show("status, authorize")
        host.ok("command", JSONObject().put("method", 1).put("args", JSONArray()))
        show("command 1")
        peer.signal(WEBSOCKET_OPEN)
        host.await { WeldatiaService.status.value.relay.takeIf { it == "connected" } }
        peer.relay("запись".toByteArray())
        host.await { peer.relayed.firstOrNull() }
        println("server got ${String(RelayStandIn.received.first())}, device got back ${String(peer.relayed.first())}")
        show("relay opened, one record each way")
        host.ok("stop")
        show("stop")
    }
}
