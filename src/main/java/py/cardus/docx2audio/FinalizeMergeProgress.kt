/*
 * Sets the progress label to the number of files being merged, so three valid files give "Uniendo
 * 3 audios...".
 */
package py.cardus.docx2audio

import java.io.File

// --- Actualizar Texto "Uniendo audios..." ---
internal class FinalizeMergeProgress(
    private val fragment: CreationFragment,
    private val validFiles: List<File>
) {
    suspend operator fun invoke() {
        fragment._binding?.tvProgressStatus?.text = "Uniendo ${validFiles.size} audios..."
    }
}
