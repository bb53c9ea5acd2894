/*
 * Clears the service reference and bound flag even when detached, then hides the player only while
 * the view still exists.
 */
package py.cardus.docx2audio

import android.util.Log
import android.view.View

fun CreationFragment.onAudioServiceDisconnected() {
    Log.w("CreationFragment", "Servicio de audio desconectado inesperadamente.")
    isServiceBound = false
    audioPlayerService = null
    if (isAdded && _binding != null) {
        binding.playerLayout.visibility = View.GONE
    }
}
