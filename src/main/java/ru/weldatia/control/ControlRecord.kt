/*
 * Encodes and decodes control records as a type byte followed by a subset of CBOR. The subset
 * covers unsigned and negative integers, byte strings, UTF-8 text, arrays, maps with integer keys,
 * booleans and null. Nesting is limited to 8 levels and records are capped at lengthLimit(CONTROL)
 * bytes. encode and writeValue emit the shortest form of each length. decode and readValue insist
 * on that same shortest form and reject any bytes left over.
 */
package ru.weldatia.control

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction

// A record is a type byte followed by a CBOR-style encoded array of fields.
object ControlRecord {

    /**
     * output.write keeps only the low 8 bits of type, so 0x101 is written as 0x01. fields always
     * becomes a major-4 array head.
     */
    fun encode(type: Int, fields: List<Any?>): ByteArray {
        val output = ByteArrayOutputStream()
        output.write(type)
        writeValue(output, fields, depth = 0)
        return output.toByteArray()
    }

    /**
     * Picks the shortest head. 10 becomes one byte (head|10); 200 becomes head|24 then 0xC8; 300
     * becomes head|25 then 0x01 0x2C; anything above 0xffff takes four big-endian bytes. There is
     * no 8-byte form.
     */
    private fun writeHead(output: ByteArrayOutputStream, major: Int, value: Long) {
        // Negative numbers fail here, so a negative Int or Long field throws and encode never
        // emits major type 1.
        require(value in 0..0xffffffffL)
        val head = major shl 5
        when {
            value < 24 -> output.write(head or value.toInt())
            value <= 0xff -> {
                output.write(head or 24)
                output.write(value.toInt())
            }

            value <= 0xffff -> {
                output.write(head or 25)
                output.write((value ushr 8).toInt())
                output.write(value.toInt())
            }

            else -> {
                output.write(head or 26)
                for (shift in intArrayOf(24, 16, 8, 0)) {
                    output.write((value ushr shift).toInt())
                }
            }
        }
    }

    private fun writeValue(output: ByteArrayOutputStream, value: Any?, depth: Int) {
        // The top-level fields array is depth 0, so containers may nest at most 8 levels.
        require(depth < 8)
        when (value) {
            null -> output.write(0xf6)
            is Boolean -> output.write(if (value) 0xf5 else 0xf4)
            is Int, is Long -> writeHead(output, 0, (value as Number).toLong())
            is ByteArray -> {
                writeHead(output, 2, value.size.toLong())
                output.write(value)
            }

            is String -> {
                val data = value.toByteArray(Charsets.UTF_8)
                writeHead(output, 3, data.size.toLong())
                output.write(data)
            }

            is List<*> -> {
                writeHead(output, 4, value.size.toLong())
                value.forEach { writeValue(output, it, depth + 1) }
            }

            is Map<*, *> -> {
                writeHead(output, 5, value.size.toLong())
                // Entries are written in ascending numeric key order, so {5: a, 1: b} comes out as
                // key 1 then key 5. A key that is not a Number throws ClassCastException.
                value.entries.sortedBy { (it.key as Number).toLong() }.forEach { (key, item) ->
                    writeValue(output, key, depth + 1)
                    writeValue(output, item, depth + 1)
                }
            }

            else -> throw IllegalArgumentException("Недопустимое поле AMAI")
        }
        // The limit is checked after every value, including nested ones, so an oversized record
        // fails on the value that first crosses it.
        require(output.size() <= lengthLimit(CONTROL))
    }

    fun decode(record: ByteArray): Pair<Int, List<*>> {
        // At least two bytes are needed: the type and one head.
        require(record.size in 2..lengthLimit(CONTROL))
        val input = ByteBuffer.wrap(record)
        val type = input.get().unsigned()
        // A top-level value that is not an array throws ClassCastException.
        val array = readValue(input, depth = 0) as List<*>
        require(!input.hasRemaining())
        return type to array
    }

    private fun readValue(input: ByteBuffer, depth: Int): Any? {
        require(depth < 8)
        val head = input.get().unsigned()
        if (head == 0xf4) return false
        if (head == 0xf5) return true
        if (head == 0xf6) return null
        val argument = head and 31
        val value = when (argument) {
            in 0..23 -> argument.toLong()
            // Non-minimal lengths are rejected. 0x18 0x05 fails because 5 fits in the head itself.
            // This matches what writeHead produces.
            24 -> input.get().unsigned().toLong().also { require(it >= 24) }
            25 -> (input.short.toLong() and 0xffff).also { require(it >= 256) }
            26 -> (input.int.toLong() and 0xffffffffL).also { require(it >= 65536) }
            else -> throw IllegalArgumentException("Неподдерживаемое поле AMAI")
        }
        val major = head ushr 5
        if (major == 0) return value
        // Major 1 means -1 - n, so head 0x24 decodes to -5.
        if (major == 1) return -1 - value
        // A claimed length larger than the bytes left fails before anything is allocated. For
        // arrays this also works as a cap, because each element needs at least one byte.
        require(value <= input.remaining())
        val size = value.toInt()
        return when (major) {
            2 -> ByteArray(size).also(input::get)
            // Malformed UTF-8 throws instead of being replaced.
            3 -> Charsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(ByteArray(size).also(input::get))).toString()

            4 -> List(size) { readValue(input, depth + 1) }
            5 -> {
                // Each map entry needs at least two bytes, one for the key and one for the value.
                require(size <= input.remaining() / 2)
                buildMap<Long, Any?> {
                    repeat(size) {
                        // A key that is not an integer, such as text or a boolean, throws
                        // ClassCastException. Negative and repeated keys fail on the next line.
                        val key = readValue(input, depth + 1) as Long
                        require(key >= 0 && !containsKey(key))
                        put(key, readValue(input, depth + 1))
                    }
                }
            }

            else -> throw IllegalArgumentException("Неподдерживаемое поле AMAI")
        }
    }
}
