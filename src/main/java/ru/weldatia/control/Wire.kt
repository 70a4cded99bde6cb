/*
 * Helpers for the SPP wire format: exact-length reads, records with a 16-bit length prefix,
 * channel numbers and per-channel payload limits.
 */
package ru.weldatia.control

import java.io.EOFException
import java.io.InputStream

internal const val MAX_RECORD = 4096

/**
 * Loops because read may return fewer bytes than requested; end of stream throws EOFException.
 */
internal fun InputStream.readExactly(length: Int): ByteArray {
    val result = ByteArray(length)
    var off = 0
    while (off < length) {
        val read = read(result, off, length - off)
        if (read < 0) throw EOFException("Bluetooth-соединение закрыто")
        off += read
    }
    return result
}

/** Prefixes a record with its little-endian 16-bit length. */
internal fun serialRecord(record: ByteArray): ByteArray {
    // Sizes outside 1..4096 throw IllegalArgumentException; a 300-byte record gets the prefix 0x2C
    // 0x01.
    require(record.size in 1..MAX_RECORD)
    return byteArrayOf(record.size.toByte(), (record.size ushr 8).toByte()) + record
}

internal const val CONTROL = 0

/**
 * Maximum payload per frame for each channel; any other channel number gets 0.
 */
internal fun lengthLimit(channel: Int): Int =
    when (channel) {
        CONTROL -> 1536
        RELAY -> RELAY_CHUNK
        LINK -> 16
        else -> 0
    }

internal const val RELAY = 1

internal const val RELAY_CHUNK = 512

const val WEBSOCKET_ENABLED = 4

internal const val LINK = 2

internal const val RELAY_OPENED = 2
internal const val RELAY_CLOSED = 3
internal const val WEBSOCKET_OPEN = 18
internal const val WEBSOCKET_CLOSE = 19

internal fun Byte.unsigned(): Int = toInt() and 0xFF
