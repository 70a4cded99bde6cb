/*
 * Rebuilds length-prefixed records from chunks that may split them anywhere, and keeps partial
 * state between receive calls. Each completed body goes to the callback in arrival order.
 */
package ru.weldatia.control

import java.io.IOException

// Splits a byte stream into records, each prefixed by a two-byte little-endian length.
class SerialRecords {
    private var body: ByteArray? = null
    private var used = 0
    /**
     * -1 means no length byte is pending; otherwise it holds the low byte, which waits for its
     * high byte.
     */
    private var header = -1

    @Throws(IOException::class)
    fun receive(chunk: ByteArray, record: (ByteArray) -> Unit) {
        var offset = 0
        while (offset < chunk.size) {
            val current = body
            if (current != null) {
                val count = minOf(chunk.size - offset, current.size - used)
                chunk.copyInto(current, used, offset, offset + count)
                offset += count
                used += count
                if (used == current.size) {
                    body = null
                    used = 0
                    record(current)
                }
                continue
            }
            if (header < 0) {
                header = chunk[offset].unsigned()
                offset += 1
            } else {
                // Example: bytes 0x03 0x00 give 3 + (0 shl 8) = 3, so the next three bytes form
                // one record, even when they arrive in separate chunks. A length of zero or one
                // above MAX_RECORD throws.
                val length = header + (chunk[offset].unsigned() shl 8)
                header = -1
                if (length !in 1..MAX_RECORD) throw IOException("Неверная длина записи AMAI")
                body = ByteArray(length)
                offset += 1
            }
        }
    }
}
