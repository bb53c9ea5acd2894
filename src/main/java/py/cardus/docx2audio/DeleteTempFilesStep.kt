package py.cardus.docx2audio

import java.io.File

// --- Borrar Archivos Temporales (paso intermedio) ---
internal class DeleteTempFilesStep(private val allTempFiles: List<File>) {
    suspend operator fun invoke() {
        // delete() results are ignored, so undeletable files stay behind silently.
        allTempFiles.forEach { it.delete() }
    }
}
