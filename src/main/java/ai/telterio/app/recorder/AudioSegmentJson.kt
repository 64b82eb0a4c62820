/*
 * Reads AudioSegment records back from one JSON line by finding each named field with a regex
 * rather than a full JSON parser. parse throws when a required field is missing or malformed, and
 * parseOrNull turns those failures into null so callers can skip bad lines.
 */
package ai.telterio.app.recorder

// Minimal reader for the single-line JSON objects written by toJsonLine.
internal object AudioSegmentJson {
    /**
     * Catches the IllegalStateException from error() and unescapeJsonString, and the
     * NumberFormatException from toLong on values too large for a Long.
     */
    fun parseOrNull(jsonLine: String): AudioSegment? =
        try {
            parse(jsonLine)
        } catch (_: IllegalStateException) {
            null
        } catch (_: NumberFormatException) {
            null
        }

    fun parse(jsonLine: String): AudioSegment =
        AudioSegment(
            id = jsonLine.requireStringField("id"),
            fileName = jsonLine.requireStringField("fileName"),
            relativePath = jsonLine.requireStringField("relativePath"),
            startedAtEpochMs = jsonLine.requireLongField("startedAtEpochMs"),
            stoppedAtEpochMs = jsonLine.requireLongField("stoppedAtEpochMs"),
            durationMs = jsonLine.requireLongField("durationMs"),
            byteSize = jsonLine.requireLongField("byteSize"),
            status = jsonLine.requireStringField("status"),
            remoteRecordingId = jsonLine.optionalStringField("remoteRecordingId"),
        )

    private fun String.requireStringField(field: String): String {
        val match = Regex("\\\"${Regex.escape(field)}\\\"\\s*:\\s*\\\"((?:\\\\.|[^\\\"\\\\])*)\\\"").find(this)
        return match?.groupValues?.get(1)?.unescapeJsonString()
            ?: error("Missing JSON string field: $field")
    }

    private fun String.requireLongField(field: String): Long {
        // Only unsigned digit runs match, so a negative value such as -5 is reported as missing.
        val match = Regex("\\\"${Regex.escape(field)}\\\"\\s*:\\s*(\\d+)").find(this)
        return match?.groupValues?.get(1)?.toLong()
            ?: error("Missing JSON number field: $field")
    }

    /**
     * Returns null when the key is absent, which is how toJsonLine writes a null
     * remoteRecordingId.
     */
    private fun String.optionalStringField(field: String): String? {
        val match = Regex("\\\"${Regex.escape(field)}\\\"\\s*:\\s*\\\"((?:\\\\.|[^\\\"\\\\])*)\\\"").find(this)
        return match?.groupValues?.get(1)?.unescapeJsonString()
    }
}
