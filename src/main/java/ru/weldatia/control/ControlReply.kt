/*
 * Pairs a command reply code with a result that the plugin renders through toJson.
 */
package ru.weldatia.control

data class ControlReply(val code: Int, val result: Any?)
