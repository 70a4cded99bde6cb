@file:JvmName("WssRelayKt")

package ru.weldatia.control

/**
 * Ten seconds.
 */
private const val STALL_MS = 10_000L

/**
 * 65536 bytes.
 */
private const val WSS_QUEUE_BYTES = 64L * 1024

const val WSS_PROTOCOL = "amai.v1"

internal const val WSS_ENDPOINT = "wss://gateway.example/ws/amai/"
