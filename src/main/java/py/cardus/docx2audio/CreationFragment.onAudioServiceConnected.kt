/*
 * Handles a newly bound audio service by casting the binder to the local binder, storing the
 * service and setting up the player. If anything fails, it resets the bound state and hides the
 * player.
 */
package py.cardus.docx2audio

import android.os.IBinder
import android.util.Log
import android.view.View

fun CreationFragment.onAudioServiceConnected(service: IBinder?) {
    if (isAdded && _binding != null) {
        try {
            val binder = service as AudioPlayerService.LocalBinder
            audioPlayerService = binder.getService()
            isServiceBound = true
            setupPlayerWithService()
            Log.d("CreationFragment", "Servicio de audio conectado.")
        } catch (e: Exception) {
            Log.e("CreationFragment", "Error en onServiceConnected", e)
            isServiceBound = false
            audioPlayerService = null
            _binding?.playerLayout?.visibility = View.GONE
        }
    }
}
