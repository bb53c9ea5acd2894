/*
 * Shows a short toast for a failed audio save, using the context passed in.
 */
package py.cardus.docx2audio

import android.content.Context
import android.widget.Toast

// --- Copiar audio a la carpeta de música falla ---
internal class CopyAudioErrorToast(
    private val fragment: CreationFragment,
    private val context: Context
) {
    suspend operator fun invoke() {
        // The toast only appears while the fragment is attached; otherwise the call does nothing.
        if (fragment.isAdded) Toast.makeText(
            context,
            "Error al guardar audio.",
            Toast.LENGTH_SHORT
        ).show()
    }
}
