package ru.weldatia.control

import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SppSessionTest {
    private val host = AppHost()
    private val status get() = WeldatiaService.status.value

    @After
    fun stopService() {
        host.service?.destroy()
    }

    @Test
    fun aBadChallengeEndsTheSession() {
        // A challenge with a ttl of 30_001 is rejected: the session sends only record 5 and falls
        // back to retrying.
        val first = host.connect { ttl = 30_001 }
        host.await { status.takeIf { it.bluetooth == "retrying" } }
        assertEquals(listOf(5), first.records.map { it.first })
        // A second device offering slots 1, 2, 4 is also rejected after the 5000 ms retry delay,
        // again without a record 7.
        val second = host.reconnect { slots = listOf(1, 2, 4) }
        host.later(5_000)
        host.await { second.records.firstOrNull() }
        host.await { status.takeIf { it.bluetooth == "retrying" } }
        assertEquals(listOf(5), second.records.map { it.first })
    }

    @Test
    fun resultsGiveTheirOwnTexts() {
        val peer = host.connect { windowOpen = false }
        host.await { status.localError }
        assertEquals("Откройте окно доступа кнопками на устройстве и повторите попытку.", status.localError)
        peer.windowOpen = true
        host.ok("authorize")
        host.await { status.takeIf { it.authorized } }
        // Control type 8 with result 25 gives the timeout text, and result 3 gives the refusal
        // text with the code and drops authorization.
        peer.control(8, 25)
        assertEquals("Истекло время подтверждения. Повторите попытку.", host.await { status.localError })
        peer.control(8, 3)
        assertEquals("Устройство отклонило доступ (код 3).", host.await { status.localError?.takeIf { "3" in it } })
        assertFalse(status.authorized)
    }

    @Test
    fun authorizationTimesOutBeforeAndAfterTheChallenge() {
        val peer = host.connect { holdBack = setOf(5) }
        // With record 5 held back, nothing fails at 4900 ms and the timeout text appears at
        // exactly 5000 ms.
        host.later(4_900)
        assertNull(status.localError)
        host.later(100)
        assertEquals("Истекло время подтверждения. Повторите попытку.", status.localError)
        peer.holdBack = setOf(7)
        host.ok("authorize")
        host.await { peer.records.lastOrNull()?.takeIf { it.first == 7 } }
        // Once the challenge is out, the limit becomes ttl + 500: nothing at 10 000 ms, and the
        // timeout at 10 500 ms.
        host.later(10_000)
        assertNull(status.localError)
        host.later(500)
        assertEquals("Истекло время подтверждения. Повторите попытку.", status.localError)
    }

    @Test
    fun aCommandTakesOnlyTheReplyWithItsIdAndTimesOut() {
        val peer = host.connect()
        host.await { status.takeIf { it.authorized } }
        peer.holdBack = setOf(16)
        val call = host.post("command", JSONObject().put("method", 2).put("args", JSONArray().put(5)))
        val (_, fields) = host.await { peer.records.lastOrNull()?.takeIf { it.first == 16 } }
        // Field 2 of the command record carries the arguments, and field 0 carries its id.
        assertEquals(listOf(5L), fields[2])
        // A reply with a different id is not taken, so the call still waits and fails after 8000
        // ms.
        peer.control(17, fields[0] as Long + 1, 0, null)
        host.later(8_000)
        val answer = host.await { host.answers.lastOrNull { it.getString("callbackId") == call } }
        assertEquals("Устройство не ответило на команду.", answer.getJSONObject("error").getString("message"))
    }

    @Test
    fun snapshotsAndDeltasKeepTheirEpochRules() {
        val peer = host.connect()
        host.await { status.takeIf { it.authorized } }
        // Builds an 11-field state with the epoch at index 1, the second value at index 2 and 0
        // elsewhere.
        fun state(epoch: Long, second: Long = 0) = List<Any?>(11) { if (it == 1) epoch else if (it == 2) second else 0L }
        peer.control(18, 0, 2, listOf(5L, mapOf(2L to 1L)))
        peer.control(18, 0, 1, state(5).take(10))
        peer.control(18, 0, 1, state(5))
        // Only the full 11-field snapshot took effect; the delta sent first and the 10-field
        // snapshot left no trace.
        assertEquals(state(5), host.await { status.snapshot })
        // A snapshot and a delta with the older epoch 4 are ignored.
        peer.control(18, 0, 1, state(4, 1))
        peer.control(18, 0, 2, listOf(4L, mapOf(2L to 1L)))
        peer.control(18, 0, 2, listOf(5L, mapOf(0L to 9L, 1L to 9L, 2L to 7L, 11L to 9L)))
        // From the epoch-5 delta only key 2 is applied; keys 0, 1 and 11 leave the snapshot as it
        // was.
        assertEquals(state(5, 7), host.await { status.snapshot?.takeIf { it[2] != 0L } })
        peer.snapshot = state(6, 8)
        peer.requestRefresh()
        assertEquals(state(6, 8), host.await { status.snapshot?.takeIf { it[1] == 6L } })
    }
}
