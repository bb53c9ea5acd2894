/*
 * Handles the text-to-speech init callback: on success it marks TTS ready and loads the voices,
 * and on failure it logs and shows an error toast.
 */
package py.cardus.docx2audio

import android.speech.tts.TextToSpeech
import android.util.Log
import android.widget.Toast

internal fun CreationFragment.handleTtsInitStatus(status: Int) {
    if (!isAdded) return
    if (status == TextToSpeech.SUCCESS) {
        isTtsInitialized = true
        Log.d("CreationFragment", "TTS inicializado.")
        loadAndSetVoices()
    } else {
        Log.e("CreationFragment", "Falló la inicialización de TTS.")
        // Uses the nullable context, so no toast is shown when none is available.
        context?.let { Toast.makeText(it,"Error al iniciar el motor de voz.",Toast.LENGTH_LONG).show() }
    }
}
