/*
 * Persists ASR text results as one tab-separated line each in a single file. The escaping helpers
 * keep tabs, newlines and backslashes inside fields from breaking the line format. New results are
 * appended, while marking or removing uploads reads every line, rebuilds the list and rewrites the
 * file, deleting it when nothing remains.
 */
package ai.telterio.app.recorder

import java.io.File

internal fun String.escapeField(): String {
  // The backslash is replaced first, because otherwise the backslashes added for tabs and newlines
  // would be doubled; a tab becomes \t, while a literal backslash followed by t becomes \\t.
  return replace("\\", "\\\\")
    .replace("\t", "\\t")
    .replace("\n", "\\n")
}

internal fun String.unescapeField(): String {
  // Decode left to right so an escaped backslash is never read as the start of another escape.
  return Regex("""\\([\\tn])""").replace(this) { match ->
    when (match.groupValues[1]) {
      "n" -> "\n"
      "t" -> "\t"
      else -> "\\"
    }
  }
}

class AsrTextQueue(
private val queueFile: File,
) {
  fun append(result: AsrTextResult) {
    appendLine(result.withUploadMetadata().toLine())
  }

  fun loadAll(): List<AsrTextResult> {
    if (!queueFile.exists()) {
      return emptyList()
    }

    // Unparseable lines are dropped here, so the next replaceAll rewrites the file without them.
    return queueFile.readLines()
      .filter { it.isNotBlank() }
      .mapNotNull(AsrTextResult.Companion::fromLineOrNull)
  }

  fun clear() {
    queueFile.delete()
  }

  fun loadPending(): List<AsrTextResult> {
    return loadAll().filterNot { it.uploaded }
  }

  fun markUploaded(segmentIds: Set<String>) {
    if (segmentIds.isEmpty()) {
      return
    }

    replaceAll(
      loadAll().map { result ->
        if (result.segmentId in segmentIds) {
          result.copy(uploaded = true)
        } else {
          result
        }
      },
    )
  }

  fun removeUploaded() {
    replaceAll(loadAll().filterNot { it.uploaded })
  }

  fun replaceAll(results: List<AsrTextResult>) {
    if (results.isEmpty()) {
      clear()
      return
    }

    queueFile.parentFile?.mkdirs()
    queueFile.writeText(
      results.joinToString(
        separator = System.lineSeparator(),
        postfix = System.lineSeparator(),
      ) { result ->
        result.toLine()
      },
    )
  }

  private fun appendLine(line: String) {
    queueFile.parentFile?.mkdirs()
    queueFile.appendText(line + System.lineSeparator())
  }
}
