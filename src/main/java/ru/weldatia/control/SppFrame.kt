/*
 * Encodes and parses frames made of one channel byte, a little-endian two-byte body length and the
 * body. The allowed length for each channel comes from lengthLimit.
 */
package ru.weldatia.control

import java.io.IOException
import java.io.InputStream

data class SppFrame(val channel: Int, val body: ByteArray) {
    fun encode(): ByteArray {
        require(body.size in 1..lengthLimit(channel))
        // Example: a 300-byte body gives the length bytes 0x2C, then 0x01.
        return byteArrayOf(channel.toByte(), body.size.toByte(), (body.size ushr 8).toByte()) + body
    }

    companion object {
        fun read(input: InputStream): SppFrame {
            val header = input.readExactly(3)
            val channel = header[0].unsigned()
            val length = header[1].unsigned() + (header[2].unsigned() shl 8)
            if (length !in 1..lengthLimit(channel)) throw IOException("Неверный кадр SPP")
            return SppFrame(channel, input.readExactly(length))
        }
    }
}
