/*
 * Connects text-to-speech progress callbacks to a suspended coroutine, resuming it with true when
 * the tracked utterance finishes and false when it fails.
 */
package py.cardus.docx2audio

import android.speech.tts.UtteranceProgressListener
import android.util.Log

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

internal class SynthesizeUtteranceListener(
    private val utteranceId: String,
    private val continuation: CancellableContinuation<Boolean>
) : UtteranceProgressListener() {
    override fun onStart(utteranceId: String?) {}
    override fun onDone(utteranceId: String?) {
        // Ignores other utterances, and the isActive check avoids resuming a continuation that was
        // cancelled or already resumed.
        if (utteranceId == this.utteranceId && continuation.isActive) {
            continuation.resume(true)
        }
    }
    @Deprecated("deprecated")
    override fun onError(utteranceId: String?) = onError(utteranceId, -1)
    override fun onError(utteranceId: String?, errorCode: Int) {
        if (utteranceId == this.utteranceId && continuation.isActive) {
            Log.e("CreationFragment", "TTS onError: $utteranceId, code: $errorCode")
            continuation.resume(false)
        }
    }
}
