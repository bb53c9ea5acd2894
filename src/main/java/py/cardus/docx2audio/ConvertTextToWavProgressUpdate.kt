/*
 * Writes a one-based progress label for the current chunk, so index 0 of 5 chunks reads
 * "Procesando parte 1 de 5...".
 */
package py.cardus.docx2audio

// --- Actualizar el texto de progreso ---
internal class ConvertTextToWavProgressUpdate(
    private val fragment: CreationFragment,
    private val index: Int,
    private val textChunks: List<String>
) {
    suspend operator fun invoke() {
        fragment._binding?.tvProgressStatus?.text =
            "Procesando parte ${index + 1} de ${textChunks.size}..."
    }
}
