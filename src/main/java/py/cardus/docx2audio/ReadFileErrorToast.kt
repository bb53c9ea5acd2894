/*
 * Shows a short toast when processing a .docx file fails, but only while the fragment is still
 * attached.
 */
package py.cardus.docx2audio

import android.widget.Toast

// --- Lectura Completa de DOCX Falla ---
internal class ReadFileErrorToast(private val fragment: CreationFragment) {
    suspend operator fun invoke() {
        if (fragment.isAdded) Toast.makeText(
            fragment.requireContext(),
            "Error al procesar archivo .docx",
            Toast.LENGTH_SHORT
        ).show()
    }
}
