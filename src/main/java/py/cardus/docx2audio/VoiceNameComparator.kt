package py.cardus.docx2audio

import android.speech.tts.Voice

/**
 * Comparador para ordenar la lista de Voice por nombre.
 */
class VoiceNameComparator : Comparator<Voice> {
    override fun compare(a: Voice, b: Voice): Int {
        // String order is case-sensitive; compareValues puts null names first.
        return compareValues(a.name, b.name)
    }
}
