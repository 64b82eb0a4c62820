/*
 * Persists AudioSegment records as a newline-delimited JSON file with one object per line, using
 * an encoder that pairs with AudioSegmentJson. append adds a line without reading the file.
 * loadAll parses every line, and linkToRemoteRecording rewrites the whole file through replaceAll.
 * No lock or cache is kept, so each call works on the file as it currently is.
 */
package ai.telterio.app.recorder

import java.io.File

class AudioSegmentQueue(private val queueFile: File) {
    fun append(segment: AudioSegment) {
        queueFile.parentFile?.mkdirs()
        queueFile.appendText(segment.toJsonLine() + System.lineSeparator())
    }

    /**
     * A missing file yields an empty list, and blank or unparseable lines are dropped without
     * notice.
     */
    fun loadAll(): List<AudioSegment> {
        if (!queueFile.exists()) {
            return emptyList()
        }
        return queueFile.readLines()
            .filter { it.isNotBlank() }
            .mapNotNull { line -> AudioSegmentJson.parseOrNull(line) }
    }

    fun clear() {
        queueFile.delete()
    }

    /**
     * Every segment with a matching id is updated, and false is returned without touching the file
     * when none matches. Because the rewrite starts from loadAll, lines it skipped are not written
     * back.
     */
    fun linkToRemoteRecording(segmentId: String, recordingId: String): Boolean {
        val segments = loadAll()
        if (segments.none { it.id == segmentId }) {
            return false
        }
        replaceAll(segments.map { segment ->
            if (segment.id == segmentId) {
                segment.copy(remoteRecordingId = recordingId)
            } else {
                segment
            }
        })
        return true
    }

    private fun replaceAll(segments: List<AudioSegment>) {
        // An empty list deletes the file instead of writing an empty one, and loadAll treats both
        // cases the same.
        if (segments.isEmpty()) {
            clear()
            return
        }
        queueFile.parentFile?.mkdirs()
        queueFile.writeText(segments.joinToString(System.lineSeparator(), postfix = System.lineSeparator()) { it.toJsonLine() })
    }
}

private fun AudioSegment.toJsonLine(): String =
    buildString {
        append('{')
        appendJsonString("id", id)
        append(',')
        appendJsonString("fileName", fileName)
        append(',')
        appendJsonString("relativePath", relativePath)
        append(',')
        appendJsonNumber("startedAtEpochMs", startedAtEpochMs)
        append(',')
        appendJsonNumber("stoppedAtEpochMs", stoppedAtEpochMs)
        append(',')
        appendJsonNumber("durationMs", durationMs)
        append(',')
        appendJsonNumber("byteSize", byteSize)
        append(',')
        appendJsonString("status", status)
        // The key is omitted when null, and parse reads the missing key back as null.
        if (remoteRecordingId != null) {
            append(',')
            appendJsonString("remoteRecordingId", remoteRecordingId)
        }
        append('}')
    }

private fun StringBuilder.appendJsonString(field: String, value: String) {
    append('"').append(field).append("\":\"").append(value.escapeJsonString()).append('"')
}

private fun StringBuilder.appendJsonNumber(field: String, value: Long) {
    append('"').append(field).append("\":").append(value)
}

/**
 * Only backslash, quote, newline and carriage return are escaped, which are exactly the escapes
 * unescapeJsonString accepts. For example, a"b is written as a\"b.
 */
private fun String.escapeJsonString(): String =
    buildString {
        for (char in this@escapeJsonString) {
            when (char) {
                '\\' -> append("\\\\")
                '"' -> append("\\\"")
                '\n' -> append("\\n")
                '\r' -> append("\\r")
                else -> append(char)
            }
        }
    }

internal fun String.unescapeJsonString(): String =
    buildString {
        var index = 0
        while (index < this@unescapeJsonString.length) {
            val char = this@unescapeJsonString[index]
            if (char != '\\') {
                append(char)
                index++
                continue
            }
            val escaped = this@unescapeJsonString.getOrNull(index + 1)
                ?: error("Invalid JSON escape")
            when (escaped) {
                '\\' -> append('\\')
                '"' -> append('"')
                'n' -> append('\n')
                'r' -> append('\r')
                else -> error("Unsupported JSON escape: $escaped")
            }
            // Skips the backslash and the escaped character. A trailing lone backslash or any
            // other escape throws IllegalStateException.
            index += 2
        }
    }
