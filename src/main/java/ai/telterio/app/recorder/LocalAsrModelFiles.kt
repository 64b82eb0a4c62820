/*
 * Locates, checks and installs the two files of a local speech-recognition model. A location
 * counts as ready only when both the model file and the tokens file exist as regular files. Lookup
 * tries the app files folders and then fixed shared-storage folders, taking the first ready one,
 * while installation copies both files out of the bundled assets into the internal files folder.
 */
package ai.telterio.app.recorder

import android.content.res.AssetManager
import java.io.File
import java.io.IOException

data class LocalAsrModelFiles(
    val modelDir: File,
) {
    /**
     * Both paths are fixed relative to modelDir, so every instance looks for the same two file
     * names.
     */
    val modelFile: File = File(modelDir, modelFileName)
    val tokensFile: File = File(modelDir, tokensFileName)

    val isReady: Boolean
        get() = modelFile.isFile && tokensFile.isFile

    companion object {
        const val modelDirName = "sherpa-onnx-paraformer-zh-small-2024-03-09"
        const val modelFileName = "model.int8.onnx"
        const val tokensFileName = "tokens.txt"
        const val sampleRate = 16_000
        const val featureDim = 80

        fun fromAppFilesDir(filesDir: File, externalFilesDir: File?): LocalAsrModelFiles {
            // Order matters: earlier roots win when several hold a ready model, and a null
            // external folder is dropped.
            val candidateRoots = listOfNotNull(
                filesDir,
                externalFilesDir,
                File("/sdcard/Android/data/ai.telterio.app/files"),
                File("/storage/emulated/0/Android/data/ai.telterio.app/files"),
                File("/sdcard/Android/data/com.ohmyopencode.audiocollector/files"),
                File("/storage/emulated/0/Android/data/com.ohmyopencode.audiocollector/files"),
            )
            return fromCandidateRoots(candidateRoots)
        }

        fun fromExternalFilesDir(externalFilesDir: File?): LocalAsrModelFiles {
            // Unlike the lookup, this builds the path under a single root without checking
            // readiness.
            val root = externalFilesDir ?: File("/sdcard/Android/data/ai.telterio.app/files")
            return LocalAsrModelFiles(File(File(root, "asr_models"), modelDirName))
        }

        fun fromCandidateRoots(candidateRoots: List<File>): LocalAsrModelFiles {
            // candidateRoots must be non-empty, because first() throws NoSuchElementException when
            // there are no candidates.
            val candidates = candidateRoots.map { root ->
                LocalAsrModelFiles(File(File(root, "asr_models"), modelDirName))
            }
            // Falls back to the first candidate when no root holds a complete model.
            return candidates.firstOrNull { it.isReady } ?: candidates.first()
        }

        fun hasBundledModel(assets: AssetManager): Boolean {
            return try {
                // Opening and closing each asset only probes that it exists; any IOException, such
                // as a missing asset, means no bundled model.
                assets.open("asr_models/$modelDirName/$modelFileName").close()
                assets.open("asr_models/$modelDirName/$tokensFileName").close()
                true
            } catch (_: IOException) {
                false
            }
        }

        fun installFromAssets(assets: AssetManager, filesDir: File): Boolean {
            val installed = File(File(filesDir, "asr_models"), modelDirName).let(::LocalAsrModelFiles)
            // An install that is already complete is kept and not copied again.
            if (installed.isReady) return true

            return try {
                installed.modelDir.mkdirs()
                assets.open("asr_models/$modelDirName/$modelFileName").use { input ->
                    installed.modelFile.outputStream().use { output -> input.copyTo(output) }
                }
                assets.open("asr_models/$modelDirName/$tokensFileName").use { input ->
                    installed.tokensFile.outputStream().use { output -> input.copyTo(output) }
                }
                // Rechecks the files on disk, so the result reflects what was actually written.
                installed.isReady
            } catch (_: IOException) {
                false
            }
        }
    }
}
