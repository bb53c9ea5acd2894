/*
 * Robolectric tests of saving a document as audio, from the sign-in that grants access to the
 * published file. A long text is cut into chunks, and each chunk is synthesized to its own file.
 * The chunks are merged into one WAV in the media store and handed to the player, and each save
 * counts toward a monthly limit of 50. Each test calls the Host helpers in order: install the
 * engines, sign in, launch the creation screen, mark the engine ready, then pick a document. Users
 * without access are offered the full version, and access comes from a recent registration date or
 * a premium document.
 */
package py.cardus.docx2audio

import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.speech.tts.TextToSpeech
import android.view.MotionEvent
import android.view.View
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import com.google.firebase.auth.ktx.auth
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import devicehost.MediaProvider
import devicehost.TtsEngineShadow
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Calendar
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [TtsEngineShadow::class])
class SaveAudioTest {
    /**
     * A getter, so each test reads the application that Robolectric created for that test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun mediaStore() {
        // Runs before every test, so MediaStore URIs reach MediaProvider; rows that are still
        // pending are left out of collection queries, so only finished saves are listed.
        Robolectric.setupContentProvider(MediaProvider::class.java, "media")
    }

    /**
     * Maps each row to its item URI (the collection URI plus the _id) and to
     * "relative_path/display_name"; generateSequence stops at the first null, which comes when
     * moveToNext fails, and use closes the cursor.
     */
    private fun savedAudios(): List<Pair<Uri, String>> =
        app.contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
            arrayOf(MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.RELATIVE_PATH),
            null, null, null)!!.use { c ->
            generateSequence { if (c.moveToNext()) Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, c.getString(0)) to "${c.getString(2)}/${c.getString(1)}" else null }.toList()
        }

    /** The engines are installed, a user with [access] signs in, and the creation screen's engine is ready. */
    private fun readyToSave(access: Map<String, Any?>?): Pair<MainActivity, CreationFragment> {
        Host.installSpeechEngines()
        Host.signIn(access)
        // engineReady comes after launchCreation because the engine object exists only once the
        // creation screen has started.
        return Host.launchCreation().also { Host.engineReady() }
    }

    @Test
    fun longTextIsSplitSynthesizedMergedAndPublished() {
        val (activity, fragment) = readyToSave(Host.PREMIUM)
        // A sentence, then words with no punctuation, then one long run: the three kinds of split.
        val sentence = "palabra ".repeat(124) + "fin."
        val words = "voz ".repeat(300).trim()
        // A 1600-char run with no spaces is cut by length into 1500 and 100, as the expected
        // chunks below show.
        val run = "x".repeat(1600)
        Host.pickDocument(activity, fragment, "libro.txt", "$sentence $words $run".toByteArray())
        // The usage count is read before the save, so the later checks are relative to it.
        val before = runBlocking { UsageTracker.getCurrentUsage(app) }

        val service = Host.provideAudioService()
        // Every synthesizeToFile call then reports SUCCESS, so no chunk fails.
        shadowOf(Host.tts()).simulateSynthesizeToFileResult(TextToSpeech.SUCCESS)
        fragment.binding.btnSaveMp3.performClick()
        // The player layout becoming visible is the sign that the save has finished.
        Host.waitFor("the audio to be saved") { fragment.binding.playerLayout.visibility == View.VISIBLE }
        assertTrue(fragment.binding.layoutEngine.isEnabled)

        // single() fails on zero rows or on more than one, so the chunks must become exactly one
        // published file.
        val (uri, path) = savedAudios().single()
        assertEquals("Music/AyvuDocx/AyvuDocx_libro.txt.wav", path)
        val started = Host.startedPlaylist()!!
        // Only the row id is compared, so the URI's volume name may differ.
        assertEquals(uri.lastPathSegment, Uri.parse(started.getStringArrayListExtra("EXTRA_TRACK_URIS")!!.single()).lastPathSegment)
        assertEquals(service, fragment.audioPlayerService)
        // Each chunk file holds what the engine wrote for it; the merge keeps the first whole and
        // the others without their 44 header bytes, then patches the two sizes.
        val chunks = listOf(sentence, words, "x".repeat(1500), "x".repeat(100)).map { "$it\n".toByteArray() }
        // The chunks are 997, 1200, 1501 and 101 bytes, newline included, so expected = 997 + 1156
        // + 1457 + 57 = 3667 bytes.
        val expected = chunks.first() + chunks.drop(1).flatMap { it.drop(44) }
        // This writes little-endian 3659 (3667 − 8) at offset 4 and 3623 (3667 − 44) at offset 40.
        ByteBuffer.wrap(expected).order(ByteOrder.LITTLE_ENDIAN).putInt(4, expected.size - 8).putInt(40, expected.size - 44)
        assertArrayEquals(expected, app.contentResolver.openInputStream(uri)!!.use { it.readBytes() })
        // Neither part files nor WAV files may be left in the cache after the merge.
        assertTrue(app.cacheDir.listFiles()!!.none { it.name.startsWith("ayvu_part_") || it.name.endsWith(".wav") })

        // The counter label is updated asynchronously, so the test waits for it.
        Host.waitFor("the counter") { fragment.binding.tvUsageCounter.text == "Usos este mes: ${before + 1}/50" }
        assertEquals(before + 1, runBlocking { UsageTracker.getCurrentUsage(app) })
        assertEquals("Audio guardado en Música/AyvuDocx.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun withoutAccessTheSaveButtonSellsTheFullVersion() {
        // Signing in with null access leaves no user document, so there is neither a trial nor
        // premium.
        val (activity, fragment) = readyToSave(null)
        assertEquals("Comprar Versión Completa", fragment.binding.btnSaveMp3.text.toString())
        assertTrue(fragment.binding.btnSaveMp3.isEnabled)
        assertEquals(View.VISIBLE, fragment.binding.btnBuyFullVersion.visibility)
        assertEquals(View.GONE, fragment.binding.tvUsageCounter.visibility)

        fragment.binding.btnSaveMp3.performClick()
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals("Acceso Limitado", dialog.findViewById<android.widget.TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        // Confirming the dialog starts a view intent toward the purchase link.
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        Host.idle()
        val purchase = Host.startedActivity(activity, Intent.ACTION_VIEW)!!
        assertEquals(Intent.ACTION_VIEW, purchase.action)
        assertTrue(purchase.dataString!!.startsWith("https://api.whatsapp.com/send"))

        fragment.binding.btnBuyFullVersion.performClick()
        // The buy button opens the same link as the dialog.
        assertEquals(purchase.dataString, Host.startedActivity(activity, Intent.ACTION_VIEW)!!.dataString)
        // From here on, startActivity fails when no activity resolves the intent, so the next tap
        // shows the not-found toast instead.
        shadowOf(app).checkActivities(true)
        fragment.binding.btnBuyFullVersion.performClick()
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("No se encontró una aplicación para abrir el enlace"))
    }

    @Test
    fun trialLastsSevenDaysFromRegistration() = runBlocking {
        val day = TimeUnit.DAYS.toMillis(1)
        // Registered 8 days ago, which is past the seven-day trial.
        Host.signIn(mapOf("fechaRegistro" to System.currentTimeMillis() - 8 * day))
        assertFalse(TrialManager.hasFullAccess())
        // Registered 1 day ago, which gives access even with esPremium false.
        Host.signIn(mapOf("fechaRegistro" to System.currentTimeMillis() - day, "esPremium" to false))
        assertTrue(TrialManager.hasFullAccess())
        Host.signIn(null)
        assertFalse(TrialManager.hasFullAccess())
        // Writes the premium fields into "usuarios" under the current uid, which grants access
        // without signing in again.
        Firebase.firestore.collection("usuarios").document(Firebase.auth.currentUser!!.uid).set(Host.PREMIUM)
        assertTrue(TrialManager.hasFullAccess())
        Firebase.auth.signOut()
        assertFalse(TrialManager.hasFullAccess())
    }

    @Test
    fun monthlyLimitStopsSavingUntilANewMonth() {
        val (activity, fragment) = readyToSave(Host.PREMIUM)
        Host.pickDocument(activity, fragment, "corto.txt", "Un texto corto para guardar.".toByteArray())
        // The count is pushed up to exactly 50 through the same increment a save uses.
        runBlocking { while (UsageTracker.getCurrentUsage(app) < 50) UsageTracker.incrementMonthlyCreationCount(app) }

        fragment.binding.btnSaveMp3.performClick()
        Host.waitFor("the limit message") { ShadowToast.showedToast("Alcanzaste el límite de 50/50 creaciones este mes...") }
        // No synthesis started and nothing was published once the limit was reached.
        assertNull(shadowOf(Host.tts()).lastSynthesizeToFileText)
        assertTrue(savedAudios().isEmpty())

        val lastMonth = Calendar.getInstance().apply { add(Calendar.MONTH, -1) }.timeInMillis
        runBlocking {
            // Dating the last reset to a month ago makes the next read start a new month with a
            // count of 0.
            app.usageDataStore.edit { it[longPreferencesKey("last_monthly_reset_timestamp")] = lastMonth }
            assertEquals(0, UsageTracker.getCurrentUsage(app))
            assertTrue(UsageTracker.canCreateAudioThisMonth(app))
        }
    }

    @Test
    fun engineInUseStaysWhileConverting() {
        val (activity, fragment) = readyToSave(Host.PREMIUM)
        Host.pickDocument(activity, fragment, "corto.txt", "Un texto corto para guardar.".toByteArray())
        val inUse = Host.tts()
        fragment.binding.btnSaveMp3.performClick()
        // Waiting for the first synthesizeToFile call makes sure the conversion is underway.
        Host.waitFor("the first part") { shadowOf(inUse).lastSynthesizeToFileText != null }
        // While that part is synthesized, the user taps the engine field and picks the other engine.
        val engines = fragment.binding.autoCompleteTextViewEngine
        // A down-then-up touch opens the engine dropdown, as a user's tap would.
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach { engines.dispatchTouchEvent(MotionEvent.obtain(0, 0, it, 1f, 1f, 0)) }
        Host.idle()
        engines.listSelection = 1
        engines.performCompletion()
        Host.idle()
        // Unlike a switch made while idle, the same engine is kept and is not shut down.
        assertSame(inUse, Host.tts())
        assertFalse(shadowOf(inUse).isShutdown)
    }
}
