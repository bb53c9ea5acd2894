/*
 * Stand-in for the text-to-speech engine's answer to TextToSpeech.getLanguage(), for the host
 * only: Robolectric's TextToSpeech answers null whatever was set, while an engine answers the
 * language last set. Tests use it with @Config(shadows = [TtsEngineShadow::class]).
 */
package devicehost

import android.speech.tts.TextToSpeech
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowTextToSpeech
import java.util.Locale

@Implements(TextToSpeech::class)
class TtsEngineShadow : ShadowTextToSpeech() {
    @Implementation
    fun getLanguage(): Locale? = currentLanguage
}
