/*
 * Handles a conversion request with no text by hiding the progress layout, showing a short toast
 * and refreshing the access-dependent UI.
 */
package py.cardus.docx2audio

import android.view.View
import android.widget.Toast

// --- Si el texto completo está vacío ---
internal class ConvertTextToWavEmptyTextAction(private val fragment: CreationFragment) {
    suspend operator fun invoke() {
        // When the binding is null, every step is skipped, including the toast.
        fragment._binding?.let {
            it.progressLayout.visibility = View.GONE
            Toast.makeText(
                fragment.requireContext(),
                "No hay texto para convertir.",
                Toast.LENGTH_SHORT
            ).show()
            fragment.updateUiForAccessStatus()
        }
    }
}
