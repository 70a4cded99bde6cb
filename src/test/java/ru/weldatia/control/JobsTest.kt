package ru.weldatia.control

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class JobsTest {
    @Test
    fun openTheApp() {
        val host = AppHost()
        assertNotNull(host.activity.bridge.getPlugin("Weldatia"))
        assertEquals("ГОЛАСС", host.activity.getString(R.string.app_name))
        val listener = host.post("addListener", JSONObject().put("eventName", "status"))
        WeldatiaService.status.value = LinkState(bluetooth = "off")
        val event = host.await { host.answers.lastOrNull { it.getString("callbackId") == listener } }
        assertEquals("off", event.getJSONObject("data").getString("bluetooth"))
    }
}
