/*
 * Robolectric tests of the creation screen's engine and voice pickers, the voice test button and
 * the missing-language case. Each test installs the engines, signs in without access and launches
 * the screen. Until engineReady is called, the engine counts as not ready.
 */
package py.cardus.docx2audio

import android.speech.tts.TextToSpeech
import devicehost.TtsEngineShadow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [TtsEngineShadow::class])
class VoiceTest {

    @Test
    fun enginesAndSpanishVoicesAreListedAndPicked() {
        Host.installSpeechEngines()
        Host.signIn(null)
        val (_, fragment) = Host.launchCreation()
        val engines = fragment.binding.autoCompleteTextViewEngine
        assertEquals(listOf("Motor Sistema", "Motor Extra"), Host.items(engines))
        assertEquals("Motor Sistema", engines.text.toString())
        // mRequestedEngine is TextToSpeech's private field, read by reflection to see which
        // package the engine was built for.
        assertEquals("com.engine.system", ReflectionHelpers.getField<String>(Host.tts(), "mRequestedEngine"))

        Host.engineReady()
        val voices = fragment.binding.autoCompleteTextView
        // Only Spanish voices are listed, and the first one is selected and applied to the engine.
        assertEquals(listOf("Spanish (Colombia) - Voz 1", "Spanish (Spain) - Lucia (Red)"), Host.items(voices))
        assertEquals("Spanish (Colombia) - Voz 1", voices.text.toString())
        assertEquals("es-co-x-abc-local", shadowOf(Host.tts()).currentVoice.name)
        Host.pick(voices, 1)
        assertEquals("Lucia", shadowOf(Host.tts()).currentVoice.name)

        val before = Host.tts()
        // Picking another engine while idle builds a new TextToSpeech and shuts the old one down.
        Host.pick(engines, 1)
        assertNotSame(before, Host.tts())
        assertTrue(shadowOf(before).isShutdown)
        assertEquals("com.engine.extra", ReflectionHelpers.getField<String>(Host.tts(), "mRequestedEngine"))
    }

    @Test
    fun testVoiceSpeaksOnlyWhenEngineIsReady() {
        Host.installSpeechEngines()
        Host.signIn(null)
        val (_, fragment) = Host.launchCreation()
        // Tapping before the engine is ready shows a toast and speaks nothing.
        fragment.binding.btnPlayVoice.performClick()
        assertEquals("Motor de voz no listo.", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(Host.tts()).lastSpokenText)

        Host.engineReady()
        fragment.binding.btnPlayVoice.performClick()
        assertEquals("Esta es una prueba de la voz seleccionada.", shadowOf(Host.tts()).lastSpokenText)
    }

    @Test
    fun missingSpanishLanguageAsksToInstallIt() {
        // The engines are installed without Spanish, so setting the language fails once the engine
        // is ready.
        Host.installSpeechEngines(spanish = false)
        Host.signIn(null)
        val (activity, fragment) = Host.launchCreation()
        Host.engineReady()
        // The toast names the missing language and the language the engine reports, which
        // TtsEngineShadow returns as the last one set.
        assertEquals("Paquete de idioma español (México) no instalado (Actual: es).", ShadowToast.getTextOfLatestToast())
        assertNotNull(Host.startedActivity(activity, TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA))
        fragment.binding.btnPlayVoice.performClick()
        // After the failed language check, the engine stays not ready.
        assertEquals("Motor de voz no listo.", ShadowToast.getTextOfLatestToast())
    }
}
