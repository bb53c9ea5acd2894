/*
 * Callback that stops text-to-speech output when invoked, ignoring whatever cause it receives.
 */
package py.cardus.docx2audio

import android.speech.tts.TextToSpeech

internal class StopSpeechOnCancel(private val speech: TextToSpeech) :
    (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        speech.stop()
    }
}
