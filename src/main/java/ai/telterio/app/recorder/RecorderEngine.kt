/*
 * Contract for recording into a given file, then stopping and releasing.
 */
package ai.telterio.app.recorder

import java.io.File

interface RecorderEngine {
    fun start(outputFile: File)
    fun stopAndRelease()
}
