/*
 * Relay events: opened, a received record's bytes, or closed with a reason.
 */
package ru.weldatia.control

sealed interface RelayEvent {
    data object Open : RelayEvent
    data class Record(val bytes: ByteArray) : RelayEvent
    data class Closed(val reason: String) : RelayEvent
}
