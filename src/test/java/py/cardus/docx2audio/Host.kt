package py.cardus.docx2audio

import android.app.Activity
import android.content.ContentProvider
import android.content.ComponentName
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ServiceInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.ListView
import androidx.navigation.fragment.NavHostFragment
import com.google.firebase.auth.ktx.auth
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import java.io.File
import java.util.Locale

/** The host's part in tests: what a device, a user and the system pickers would do. */
object Host {
    val PREMIUM = mapOf("esPremium" to true)

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Lets the main looper and the app's background coroutines run until [done] holds. */
    fun waitFor(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "Timed out waiting for $what" }
            idle()
            Thread.sleep(5)
        }
        idle()
    }

    /** Registers and signs in a new user; [access] is the usuarios/{uid} document, if any. */
    fun signIn(access: Map<String, Any?>?) {
        Firebase.auth.createUserWithEmailAndPassword("u${System.nanoTime()}@example.com", "clave123")
        access?.let { Firebase.firestore.collection("usuarios").document(Firebase.auth.currentUser!!.uid).set(it) }
    }

    private var processStarted = false

    /** A device creates the manifest's content providers once, when the app's process starts. */
    fun startManifestProviders() {
        if (processStarted) return
        processStarted = true
        val app = RuntimeEnvironment.getApplication()
        app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers?.forEach {
            Robolectric.setupContentProvider(Class.forName(it.name).asSubclass(ContentProvider::class.java), it.authority)
        }
    }

    fun launchCreation(): Pair<MainActivity, CreationFragment> {
        startManifestProviders()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val host = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        idle()
        return activity to host.childFragmentManager.primaryNavigationFragment as CreationFragment
    }

    /** The user picks [name] with [bytes] in the system's file picker. */
    fun pickDocument(activity: MainActivity, fragment: CreationFragment, name: String, bytes: ByteArray) {
        val picker = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "files.host"; this.name = "Picker" } }
        shadowOf(activity.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_GET_CONTENT).setType("*/*"), picker)
        Robolectric.setupContentProvider(Documents::class.java, "documents.host")
        Documents.files[name] = bytes
        fragment.binding.btnSelectDocx.performClick()
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK,
            Intent().setData(Uri.parse("content://documents.host/${Uri.encode(name)}")))
        waitFor("the document to load") {
            fragment.binding.progressLayout.visibility == View.GONE && fragment.binding.btnSelectDocx.isEnabled
        }
    }

    /**
     * The device's text-to-speech side: two engines (the system one is the default), es-CO
     * installed when [spanish], and voices in two Spanish locales and one English.
     */
    fun installSpeechEngines(spanish: Boolean = true) {
        val app = RuntimeEnvironment.getApplication()
        listOf("com.engine.extra" to "Motor Extra", "com.engine.system" to "Motor Sistema").forEach { (pkg, label) ->
            shadowOf(app.packageManager).addResolveInfoForIntent(Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE),
                ResolveInfo().apply {
                    serviceInfo = ServiceInfo().apply {
                        packageName = pkg; name = "$pkg.Service"; nonLocalizedLabel = label
                        applicationInfo = ApplicationInfo().apply {
                            packageName = pkg; if (label == "Motor Sistema") flags = ApplicationInfo.FLAG_SYSTEM
                        }
                    }
                })
        }
        if (spanish) ShadowTextToSpeech.addLanguageAvailability(Locale("es", "CO"))
        ShadowTextToSpeech.addVoice(Voice("es-co-x-abc-local", Locale("es", "CO"), Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, emptySet()))
        ShadowTextToSpeech.addVoice(Voice("Lucia", Locale("es", "ES"), Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, true, emptySet()))
        ShadowTextToSpeech.addVoice(Voice("en-us-x-sfg-local", Locale.US, Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, emptySet()))
    }

    fun tts(): TextToSpeech = ShadowTextToSpeech.getLastTextToSpeechInstance()

    /** The engine finishes binding and reports it is ready. */
    fun engineReady() {
        shadowOf(tts()).onInitListener.onInit(TextToSpeech.SUCCESS)
        idle()
    }

    /** The user picks the dropdown's item at [position]. */
    fun pick(view: AutoCompleteTextView, position: Int) {
        val list = ListView(view.context).apply { adapter = view.adapter }
        view.onItemClickListener.onItemClick(list, null, position, position.toLong())
        idle()
    }

    fun items(view: AutoCompleteTextView) = (0 until view.adapter.count).map { view.adapter.getItem(it).toString() }

    /** The system creates AudioPlayerService for a bind and hands its binder to whoever binds. */
    fun provideAudioService(): AudioPlayerService {
        val app = RuntimeEnvironment.getApplication()
        val service = Robolectric.buildService(AudioPlayerService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, AudioPlayerService::class.java), service.onBind(null))
        return service
    }

    /** The activity last started with [action] (others, such as permission requests, are passed over). */
    fun startedActivity(activity: Activity, action: String): Intent? =
        generateSequence { shadowOf(activity).nextStartedActivity }.lastOrNull { it.action == action }

    /** The service last started with AudioPlayerService's playlist action (binds are passed over). */
    fun startedPlaylist(): Intent? = generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedService }
        .lastOrNull { it.action == AudioPlayerService.ACTION_START_PLAYLIST }

    /** A document provider of the host: display names and bytes. */
    class Documents : ContentProvider() {
        companion object { val files = mutableMapOf<String, ByteArray>() }

        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(uri.lastPathSegment)) }
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
            val file = File.createTempFile("doc", null, RuntimeEnvironment.getApplication().cacheDir)
            file.writeBytes(files.getValue(uri.lastPathSegment!!))
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    }
}
