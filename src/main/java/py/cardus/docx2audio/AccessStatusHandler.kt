/*
 * Checks the monthly usage limit before starting audio creation: if allowed and the extracted text
 * is non-blank, it converts the text to WAV; otherwise it shows a toast explaining why.
 */
package py.cardus.docx2audio

import android.widget.Toast

internal suspend fun CreationFragment.handleAccessStatus() {
    // Returns early when the fragment is detached, since requireContext would throw.
    if (!isAdded) return
    val localAppContext = requireContext().applicationContext
    val canCreate = UsageTracker.canCreateAudioThisMonth(localAppContext)

    if (canCreate) {
        extractedText?.let { text ->
            if (text.isNotBlank()) {
                convertTextToWav(text)
            } else {
                Toast.makeText(requireContext(),"Documento vacío.",Toast.LENGTH_SHORT).show()
            }
        } ?: Toast.makeText(requireContext(),"Selecciona un documento.",Toast.LENGTH_SHORT).show()
    } else {
        // Reads the current count only on the refusal path, so the message can show usage against
        // MONTHLY_LIMIT.
        val currentUsage = UsageTracker.getCurrentUsage(localAppContext)
        Toast.makeText(localAppContext,"Alcanzaste el límite de $currentUsage/${UsageTracker.MONTHLY_LIMIT} creaciones este mes...",Toast.LENGTH_LONG).show()
    }
}
