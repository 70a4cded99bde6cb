package ru.weldatia.control

import org.json.JSONArray
import org.json.JSONObject

internal fun toJson(value: Any?): Any = when (value) {
    null -> JSONObject.NULL
    is List<*> -> JSONArray(value.map { toJson(it) })
    is Map<*, *> -> JSONObject().also { json ->
        for ((key, item) in value) json.put(key.toString(), toJson(item))
    }

    is ByteArray -> value.joinToString("") { "%02x".format(it.unsigned()) }
    else -> value
}

internal fun fromJson(value: Any?): Any? = when (value) {
    JSONObject.NULL, null -> null
    is JSONArray -> List(value.length()) { fromJson(value.get(it)) }
    is JSONObject -> LinkedHashMap<Long, Any?>().also { map ->
        value.keys().forEach { map[it.toLong()] = fromJson(value.get(it)) }
    }

    else -> value
}
