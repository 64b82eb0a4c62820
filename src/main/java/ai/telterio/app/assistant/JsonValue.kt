package ai.telterio.app.assistant

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * A parsed JSON value. Each reader gives null when the value has another shape, so callers can
 * chain reads without checks.
 */
class JsonValue(private val raw: Any?) {
    /** The member [key] of an object. */
    fun get(key: String): JsonValue? = (raw as? JSONObject)?.opt(key)?.let(::JsonValue)

    val asString: String? get() = raw as? String

    val asList: List<JsonValue>?
        get() = (raw as? JSONArray)?.let { array -> List(array.length()) { JsonValue(array.opt(it)) } }
}

/** Parses [text] as JSON, or null when it is not JSON. */
fun parseJson(text: String): JsonValue? = runCatching { JsonValue(JSONTokener(text).nextValue()) }.getOrNull()
