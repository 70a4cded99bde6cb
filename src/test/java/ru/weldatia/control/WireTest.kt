/*
 * These tests check the link's byte layer. Serial records carry a little-endian 16-bit length
 * prefix and are reassembled from any chunking. Frames have a channel byte and a little-endian
 * length and keep each channel's limit from lengthLimit. SppWriter splits relay records into
 * 512-byte chunks, interleaves them with control frames and drops work tied to a closed relay.
 */
package ru.weldatia.control

import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.IOException
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import okhttp3.OkHttpClient
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class WireTest {
    @Test
    fun serialRecordsAreReassembledAcrossChunks() {
        // 528 is 0x0210, so the little-endian prefix is 0x10, 0x02.
        val record = ByteArray(528) { it.toByte() }
        val stream = serialRecord(record) + serialRecord(byteArrayOf(7))
        assertEquals(listOf<Byte>(0x10, 0x02), stream.take(2))
        val records = mutableListOf<ByteArray>()
        val reader = SerialRecords()
        // One byte a chunk splits the length bytes too.
        stream.forEach { byte -> reader.receive(byteArrayOf(byte)) { records += it } }
        assertEquals(2, records.size)
        assertArrayEquals(record, records[0])
        assertArrayEquals(byteArrayOf(7), records[1])
    }

    @Test
    fun recordLengthsOutOfRangeAreRejected() {
        assertThrows(IOException::class.java) { SerialRecords().receive(byteArrayOf(0, 0)) {} }
        // The bytes 1, 0x10 read little-endian give 0x1001 = 4097, one past MAX_RECORD; the line
        // above shows a length of 0 is rejected too.
        assertThrows(IOException::class.java) { SerialRecords().receive(byteArrayOf(1, 0x10)) {} }
        assertThrows(IllegalArgumentException::class.java) { serialRecord(ByteArray(4097)) }
        assertThrows(IllegalArgumentException::class.java) { serialRecord(ByteArray(0)) }
    }

    @Test
    fun framesKeepEachChannelsLimit() {
        val frame = SppFrame(RELAY, ByteArray(300)).encode()
        // 300 is 0x012c, so the header is channel 1, then 0x2c, 0x01.
        assertEquals(listOf<Byte>(1, 0x2c, 1), frame.take(3))
        assertEquals(300, SppFrame.read(frame.inputStream()).body.size)
        // In order, these headers declare 0x0601 = 1537 on control (limit 1536), 0x0201 = 513 on
        // relay (limit 512), 17 on link (limit 16), any length on unknown channel 3 (limit 0), and
        // an empty control body.
        for (header in listOf(byteArrayOf(0, 1, 6), byteArrayOf(1, 1, 2), byteArrayOf(2, 17, 0), byteArrayOf(3, 1, 0), byteArrayOf(0, 0, 0))) {
            assertThrows(IOException::class.java) { SppFrame.read((header + ByteArray(1600)).inputStream()) }
        }
        // The header declares 2 bytes but only 1 follows, so readExactly hits the end of the
        // stream.
        assertThrows(EOFException::class.java) { SppFrame.read(byteArrayOf(0, 2, 0, 1).inputStream()) }
        assertThrows(IllegalArgumentException::class.java) { SppFrame(LINK, ByteArray(17)).encode() }
    }

    @Test
    fun writerSplitsRelayRecordsTakesTurnsAndDropsAClosedRelaysWork() = runBlocking {
        val writer = SppWriter()
        // This relay is closed at once, so the control record sent with it is expected to be
        // dropped.
        val closed = WssRelay(OkHttpClient(), this) {}.apply { close() }
        writer.send(CONTROL, byteArrayOf(1))
        writer.send(CONTROL, byteArrayOf(2))
        writer.send(CONTROL, byteArrayOf(3), closed)
        writer.send(RELAY, ByteArray(1000) { 9 })
        val output = ByteArrayOutputStream()
        val job = launch { writer.writeTo(output) }
        // The yields let the writer drain its queue before it is closed.
        repeat(10) { yield() }
        writer.close()
        job.join()
        // The 1000-byte relay record gets its 2-byte prefix (0xe8, 0x03 for 1000), making 1002
        // bytes, sent as a 512-byte frame then a 0x01ea = 490-byte frame, with control 1 before
        // and control 2 after.
        val expected = byteArrayOf(0, 1, 0, 1) +
            byteArrayOf(1, 0, 2, 0xe8.toByte(), 3) + ByteArray(510) { 9 } +
            byteArrayOf(1, 0xea.toByte(), 1) + ByteArray(490) { 9 } +
            byteArrayOf(0, 1, 0, 2)
        assertArrayEquals(expected, output.toByteArray())
    }
}
