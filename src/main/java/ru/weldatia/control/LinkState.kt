/*
 * Immutable link status: run flag, chosen device, Bluetooth and relay phases (defaulting to "idle"
 * and "waiting"), authorization, enrollment, and separate error slots.
 */
package ru.weldatia.control

data class LinkState(
    val running: Boolean = false,
    val device: String? = null,
    val bluetooth: String = "idle",
    val authorized: Boolean = false,
    val enrollment: Enrollment? = null,
    val snapshot: List<*>? = null,
    val relay: String = "waiting",
    val error: String? = null,
    val localError: String? = null,
    val relayError: String? = null,
)
