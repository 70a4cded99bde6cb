/*
 * Holds button numbers and a deadline measured on the elapsedRealtime clock.
 */
package ru.weldatia.control

data class Enrollment(val buttons: List<Int>, val deadline: Long)
