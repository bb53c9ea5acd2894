package py.cardus.docx2audio

import java.io.File

// --- Borrar Archivos Temporales (paso final) ---
internal class DeleteTempFilesFinal(private val allTempFiles: List<File>) {
    suspend operator fun invoke() {
        // A failed delete is not retried or reported; files may remain.
        allTempFiles.forEach { it.delete() }
    }
}
