/*
 * These tests hold the control record codec to its expected bytes. They check the shortest integer
 * forms, sorted map keys and round trips of null, booleans, text, bytes and nested maps. They also
 * check that malformed input is rejected: non-shortest integers, trailing bytes, negative or
 * repeated keys, nesting past eight levels, lengths past the end, bad text and oversized records.
 */
package ru.weldatia.control

import java.nio.charset.CharacterCodingException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class ControlRecordTest {
    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }
    private fun bytes(hex: String) = ByteArray(hex.length / 2) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }

    @Test
    fun headsTakeTheShortestForm() {
        // Counting the expected hex, each integer takes the fewest bytes it fits: 23 takes one, 24
        // and 255 take two, 256 and 65535 take three, and 65536 takes five.
        assertEquals(
            "01" + "86" + "17" + "1818" + "18ff" + "190100" + "19ffff" + "1a00010000",
            hex(ControlRecord.encode(1, listOf(23, 24, 255, 256, 65535, 65536L))),
        )
    }

    @Test
    fun valuesRoundTripWithMapKeysSorted() {
        val record = ControlRecord.encode(17, listOf(null, true, "сварка", byteArrayOf(1, 2), mapOf(2L to 0, 1L to listOf(false))))
        // The last six bytes are the map, and key 1 comes before key 2 even though the map was
        // built with 2 first.
        assertEquals("a2" + "01" + "81f4" + "02" + "00", hex(record).takeLast(12))
        val (type, fields) = ControlRecord.decode(record)
        assertEquals(17, type)
        assertEquals(listOf(null, true, "сварка"), fields.take(3))
        assertArrayEquals(byteArrayOf(1, 2), fields[3] as ByteArray)
        assertEquals(mapOf(1L to listOf(false), 2L to 0L), fields[4])
        // Decoding yields a negative integer here, while encoding a negative value is rejected
        // further down.
        assertEquals(listOf(-1L), ControlRecord.decode(bytes("018120")).second)
    }

    @Test
    fun malformedRecordsAreRejected() {
        for (record in listOf(
            "01811817", // 23 in two bytes
            "0181190017", // 23 in three bytes
            "01811a0000ffff", // 65535 in five bytes
            "01810000", // a byte after the array
            "0181a12000", // a negative key
            "0181a201000100", // a repeated key
            "01" + "81".repeat(8) + "80", // nesting past 8
            "0181" + "59ffff", // a length past the record
        )) assertThrows(record, IllegalArgumentException::class.java) { ControlRecord.decode(bytes(record)) }
        // One nesting level fewer than the rejected case above still decodes, so the depth limit
        // is exact.
        ControlRecord.decode(bytes("01" + "81".repeat(7) + "80"))
        // Malformed text bytes fail with CharacterCodingException rather than
        // IllegalArgumentException.
        assertThrows(CharacterCodingException::class.java) { ControlRecord.decode(bytes("018162c328")) }
        // A record of 1537 bytes is rejected because the control channel's limit in lengthLimit is
        // 1536.
        assertThrows(IllegalArgumentException::class.java) { ControlRecord.decode(ByteArray(1537)) }
        // One 1531-byte field encodes to exactly 1536 bytes, so type, array and byte-string heads
        // take 5 bytes; one byte more is over the limit.
        assertEquals(1536, ControlRecord.encode(1, listOf(ByteArray(1531))).size)
        assertThrows(IllegalArgumentException::class.java) { ControlRecord.encode(1, listOf(ByteArray(1532))) }
        assertThrows(IllegalArgumentException::class.java) { ControlRecord.encode(1, listOf(-1)) }
    }
}
