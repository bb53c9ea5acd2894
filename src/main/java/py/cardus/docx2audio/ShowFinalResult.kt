/*
 * Ends a conversion on screen by hiding progress and refreshing the UI. With a URI, it counts the
 * creation, reports full or partial success and opens the player; without one, it shows an error.
 */
package py.cardus.docx2audio

import android.net.Uri
import android.view.View
import android.widget.Toast

import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// --- Mostrar Resultado Final (Toast y Player) ---
internal class ShowFinalResult(
    private val fragment: CreationFragment,
    private val finalUri: Uri?,
    private val wasSuccessful: Boolean
) {
    suspend operator fun invoke() {
        fragment._binding?.let {
            it.progressLayout.visibility = View.GONE
            fragment.updateUiForAccessStatus()

            // Stops before any toast or player call when the fragment is detached, since
            // requireContext throws in that state.
            if (!fragment.isAdded) return

            if (finalUri != null) {
                // [CONTADOR DE CREACIONES]
                val appContext = fragment.requireContext().applicationContext
                // ¡Lanzar esto en una coroutina para no bloquear la UI!
                fragment.viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
                    // Runs on the IO dispatcher in the view lifecycle scope, so the count may be
                    // cancelled if the view is destroyed first.
                    UsageTracker.incrementMonthlyCreationCount(appContext)
                }

                val toastMessage =
                    if (wasSuccessful) "Audio guardado con éxito." else "Audio guardado (parcial, algunos trozos fallaron)."
                Toast.makeText(fragment.requireContext(), toastMessage, Toast.LENGTH_LONG).show()
                fragment.showPlayer(finalUri)
            } else {
                // With no URI, wasSuccessful only chooses between two error messages.
                val toastMessage =
                    if (wasSuccessful) "Error al guardar archivo (no se generó audio)." else "Error crítico en conversión."
                Toast.makeText(fragment.requireContext(), toastMessage, Toast.LENGTH_LONG).show()
            }
        }
    }
}
