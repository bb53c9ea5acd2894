/*
 * Lets the user pick a .docx, .txt or .pdf document, pulls its text out, speaks it into WAV parts
 * with the device's text-to-speech engine, joins the parts into one WAV under Music/AyvuDocx and
 * starts AudioPlayerService to play it. A chosen file goes from selectFileLauncher to
 * loadSelectedFile on an IO coroutine. readFile turns the file into text, by reading it as plain
 * text, through Apache POI, or by page rendering and ML Kit OCR. Conversion runs convertTextToWav,
 * then synthesizeToFileSuspending for each chunk, then finalizeConversion, mergeWavFiles,
 * updateWavHeader, copyAudioToMusicFolder and showPlayer. Engine and voice pickers rebuild the
 * shared tts instance, whose init listener sets isTtsInitialized and loads Spanish voices.
 * Callbacks and coroutines share _binding, tts and the service fields, so most entry points first
 * recheck isAdded and _binding.
 */
package py.cardus.docx2audio

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.IBinder
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.provider.Settings
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.speech.tts.Voice
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.SeekBar
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import org.apache.poi.xwpf.usermodel.XWPFDocument
import org.apache.poi.xwpf.usermodel.XWPFParagraph
import org.apache.poi.xwpf.usermodel.XWPFTable
import py.cardus.docx2audio.databinding.FragmentCreationBinding
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume

/**
 * Owns one TextToSpeech instance at a time and an optional binding to AudioPlayerService. The
 * binding is dropped in onStop and rebuilt in onResume or showPlayer.
 */
class CreationFragment : Fragment() {
    /**
     * Set in onCreateView and cleared in onDestroyView. Code that may run after the view is gone
     * reads _binding with safe calls, because the binding getter below throws once this is null.
     */
    internal var _binding: FragmentCreationBinding? = null
    internal val binding get() = _binding!!
    /**
     * Text of the loaded document. When full access is granted, updateUiForAccessStatus enables
     * the save button only if this is neither null nor empty.
     */
    internal var extractedText: String? = null
    private var tts: TextToSpeech? = null
    internal var isTtsInitialized = false // Controla si la instancia 'tts' está validada y lista
    /**
     * Fallback base name. mergeWavFiles turns characters outside [a-zA-Z0-9._-] into "_" to build
     * the output file name, and showPlayer also drops the extension to build the track title.
     */
    internal var originalFileName = "AyvuDocx_audio"
    internal var audioPlayerService: AudioPlayerService? = null
    internal var isServiceBound = false // Controla si estamos enlazados al servicio de audio
    /**
     * True between onStartTrackingTouch and onStopTrackingTouch. While it is true, progress pushed
     * by the service does not move the thumb or the time label under the user's finger.
     */
    private var isUserSeeking = false

    /**
     * The package of the engine last passed to initializeTtsWithEngine. It is only logged when
     * voices load.
     */
    private var selectedEnginePackageName: String? = null
    /**
     * Maps an engine label shown in the dropdown to its package name. It is rebuilt by
     * initializeTtsEngines and read by the engine dropdown listener.
     */
    private val friendlyEngineMap = mutableMapOf<String, String>()
    /**
     * Maps each voice label shown in the dropdown to its Voice object. It is rebuilt by
     * loadAndSetVoices and read when the user picks a voice.
     */
    private val friendlyVoiceMap = mutableMapOf<String, Voice>()

    /**
     * The answer only decides whether a warning toast appears. Playback and conversion go ahead
     * either way.
     */
    private val requestPermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted: Boolean ->
        // Es crucial verificar isAdded al inicio del callback del launcher
        if (!isAdded) return@registerForActivityResult
        if (!isGranted) Toast.makeText(requireContext(), "Sin permiso, la notificación del reproductor no se mostrará.", Toast.LENGTH_LONG).show()
    }
    /**
     * Runs when a TextToSpeech built by initializeTtsWithEngine finishes starting. The work is
     * launched on the view's lifecycle scope so it touches the UI on the main thread and is
     * dropped once the view is destroyed.
     */
    private val ttsInitListener = TextToSpeech.OnInitListener { status ->
        viewLifecycleOwner.lifecycleScope.launch {
            if (!isAdded || _binding == null) {
                Log.w(LOG_TAG, "TTS Init: El fragmento no está activo o la vista fue destruida.")
                return@launch
            }
            val context = context
            if (context == null) {
                Log.e(LOG_TAG, "TTS Init: Contexto nulo.")
                return@launch
            }

            // Asks for Spanish (Colombia). The setLanguage result must be at least
            // LANG_COUNTRY_AVAILABLE, meaning the engine has that language and country. An engine
            // with only generic Spanish returns LANG_AVAILABLE, which is lower, so it takes the
            // else branch.
            val targetLocale = Locale("es", "CO")
            if (status == TextToSpeech.SUCCESS) {
                // Set before the language check. The mismatch branch below sets it back to false,
                // so conversion and voice testing stay blocked for that engine.
                isTtsInitialized = true
                val currentTts = tts ?: return@launch // Salir si tts es nulo
                val localeSupport = currentTts.setLanguage(targetLocale)
                val currentLocale = currentTts.language

                // The result code alone is not enough: the engine's current language must also be
                // Spanish after the call.
                val isMatch = localeSupport >= TextToSpeech.LANG_COUNTRY_AVAILABLE &&
                        currentLocale != null &&
                        currentLocale.language == "es"

                if (isMatch) {
                    // The access check decides the save button's state (without access it buys).
                    updateUiForAccessStatus()
                    loadAndSetVoices()
                } else {
                    val langCode = currentLocale?.language ?: "desconocido"
                    Toast.makeText(context, "Paquete de idioma español (México) no instalado (Actual: $langCode).", Toast.LENGTH_LONG).show()
                    isTtsInitialized = false // Marcar como no inicializado si el idioma falla
                    // Sugerir instalar
                    try {
                        // Opens the engine's voice data installer. If no activity handles the
                        // intent, the exception is swallowed and only the toast above remains.
                        val installIntent = Intent()
                        installIntent.action = TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA
                        startActivity(installIntent)
                    } catch (e: Exception) {
                        // No se pudo iniciar la actividad de instalación TTS.
                    }
                }
            } else {
                isTtsInitialized = false
                val errorMsg = "Fallo al iniciar Text-to-Speech. Código: $status"
                Toast.makeText(context, errorMsg, Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Only RESULT_OK with a non-null Uri goes further. Both buttons are disabled here. In this
     * class, updateUiForAccessStatus re-enables the save button and finalizeConversion re-enables
     * the select button.
     */
    private val selectFileLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK && isAdded) { // Verificar si el fragmento aún está adjunto
            val uri: Uri? = result.data?.data
            if (uri != null) {
                _binding?.let { currentBinding ->
                    currentBinding.progressLayout.visibility = View.VISIBLE
                    currentBinding.tvProgressStatus.text = "Preparando documento..."
                    currentBinding.btnSelectDocx.isEnabled = false
                    currentBinding.btnSaveMp3.isEnabled = false
                }
                // Loading runs on IO inside the view lifecycle scope, so it is cancelled if the
                // view is destroyed part way through.
                viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) { loadSelectedFile(uri) }
            }
        }
    }

    /**
     * The same object is passed to every bindService and unbindService call, so unbinding in
     * onStop matches the earlier bind. Both callbacks are forwarded to this fragment's handlers.
     */
    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) = onAudioServiceConnected(service)
        override fun onServiceDisconnected(name: ComponentName?) = onAudioServiceDisconnected()
    }
    /**
     * Attaches this fragment's UI callbacks to the bound service, replacing any callbacks set
     * before, and then brings the play/pause icon in line with the service's current state.
     * Service callbacks are posted with runOnUiThread, and each one checks _binding again because
     * the view may be gone by the time it runs.
     */
    internal fun setupPlayerWithService() {
        if (!isAdded || _binding == null || audioPlayerService == null) return
        Log.d(LOG_TAG, "Configurando listeners del reproductor.")

        // The seek bar maximum and the total time label are updated on every tick. The thumb and
        // the current time label are updated only while the user is not dragging. For example,
        // progress 65000 out of 180000 shows "01:05" and "03:00".
        audioPlayerService?.onProgressUpdate = { progress, total ->
            activity?.runOnUiThread {
                _binding?.let { currentBinding ->
                    currentBinding.seekBarAudio.max = total
                    if (!isUserSeeking) {
                        currentBinding.seekBarAudio.progress = progress
                        currentBinding.tvCurrentTime.text = formatMillis(progress.toLong())
                    }
                    currentBinding.tvTotalTime.text = formatMillis(total.toLong())
                }
            }
        }

        audioPlayerService?.onStateChange = { isPlaying ->
            activity?.runOnUiThread { // Operación de UI en el hilo principal
                if (_binding == null) return@runOnUiThread
                updatePlayPauseButton(isPlaying)
            }
        }

        // isPlaying is read on the calling thread, and only the icon update is posted to the UI
        // thread.
        audioPlayerService?.let { service ->
            val isCurrentlyPlayingOnService = service.isPlaying()
            activity?.runOnUiThread {
                if (_binding == null) return@runOnUiThread
                updatePlayPauseButton(isCurrentlyPlayingOnService)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentCreationBinding.inflate(inflater, container, false)
        return binding.root
    }

    /**
     * Order matters: the permission prompt and listeners come first. initializeTtsEngines then
     * builds the engine list and starts tts, and updateUiForAccessStatus sets up the save button
     * from the access state.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        askForNotificationPermission()
        setupClickListeners()
        initializeTtsEngines()
        // Set in code, so it replaces whatever text the layout gives this button.
        binding.btnSelectDocx.text = "Seleccionar Documento (.docx, .txt, .pdf)"
        updateUiForAccessStatus()
    }

    override fun onResume() {
        super.onResume()
        // The access state is checked again on every resume, so a purchase made outside this
        // screen shows up when the user returns.
        updateUiForAccessStatus()

        // Re-vincular el reproductor si sus controles están visibles y no hay servicio enlazado
        if (binding.playerLayout.visibility == View.VISIBLE && !isServiceBound) {
            Log.d(LOG_TAG, "onResume: Intentando volver a enlazar al servicio de audio.")
            // The player controls stay visible after onStop unbinds, so a visible player with no
            // binding means the binding must be restored.
            val audioServiceIntent = Intent(requireContext(), AudioPlayerService::class.java)
            requireContext().bindService(audioServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE)
        } else if (isServiceBound && audioPlayerService != null) {
            // Si ya estamos enlazados, solo nos aseguramos que la UI del reproductor esté actualizada
            Log.d(LOG_TAG, "onResume: Servicio ya enlazado, actualizando UI del reproductor.")
            setupPlayerWithService()
        }
    }

    override fun onStop() {
        super.onStop()
        if (isServiceBound) {
            try {
                // Unbinding uses the activity while binding uses requireContext(). The try block
                // keeps an unbind error from crashing onStop.
                requireActivity().unbindService(serviceConnection)
                Log.d(LOG_TAG, "onStop: Servicio desenlazado.")
            } catch (e: Exception) {
                Log.w(LOG_TAG, "Error al desenlazar en onStop: ${e.message}")
            }
            // Only the bound flag is cleared here, so onResume or the next showPlayer binds again.
            isServiceBound = false
            // audioPlayerService y playerLayout se conservan aquí.
        }
    }

    /**
     * The TTS engine is stopped and released together with the view. The service reference is
     * kept, and its callbacks check _binding before touching any view.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        tts?.stop()
        tts?.shutdown()
        tts = null
        _binding = null
        Log.d(LOG_TAG, "onDestroyView: Binding y TTS limpiados.")
    }

    /**
     * Returns the current year and month as yyyy-MM, formatted in the device's default locale.
     */
    private fun getCurrentMonthYear(): String {
        val sdf = SimpleDateFormat("yyyy-MM", Locale.getDefault())
        return sdf.format(Calendar.getInstance().time)
    }

    private fun setupClickListeners() {
        if (_binding == null || !isAdded) return
        binding.btnSelectDocx.setOnClickListener { openFilePicker() }
        binding.btnPlayVoice.setOnClickListener { testCurrentVoice() }
        // Hands the purchase flow to MainActivity. If the host activity is of another type, the
        // cast yields null and nothing happens.
        binding.btnBuyFullVersion.setOnClickListener {
            Log.d(LOG_TAG, "Botón Comprar presionado.")
            (activity as? MainActivity)?.openWhatsAppForPurchase(requireContext())
        }
        // Looks up the package for the chosen label and restarts TTS with it. If the label is
        // missing from the map, null is passed and TextToSpeech falls back to the system default
        // engine.
        binding.autoCompleteTextViewEngine.setOnItemClickListener { parent, _, position, _ ->
            if (!isAdded) return@setOnItemClickListener // Salir si el fragmento no está listo
            val selectedFriendlyName = parent.getItemAtPosition(position) as String
            val enginePackageName = friendlyEngineMap[selectedFriendlyName]
            initializeTtsWithEngine(enginePackageName)
        }
        // Applies the Voice mapped to the chosen label to the current engine instance.
        binding.autoCompleteTextView.setOnItemClickListener { parent, _, position, _ ->
            if (!isAdded || tts == null) return@setOnItemClickListener // Salir si el fragmento o TTS no están listos
            val selectedFriendlyName = parent.getItemAtPosition(position) as String
            tts?.setVoice(friendlyVoiceMap[selectedFriendlyName])
        }
        // Does nothing until a service has connected and been stored in audioPlayerService.
        binding.btnPlayPause.setOnClickListener { audioPlayerService?.togglePlayPause() }

        // While dragging, only the time label follows the thumb. The actual seek is sent once,
        // when the finger is lifted, and a null seek bar seeks to 0.
        binding.seekBarAudio.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                if (fromUser && _binding != null) { // Asegurarse que _binding no es null
                    binding.tvCurrentTime.text = formatMillis(progress.toLong())
                }
            }
            override fun onStartTrackingTouch(seekBar: SeekBar?) { isUserSeeking = true }
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                audioPlayerService?.seekTo(seekBar?.progress ?: 0)
                isUserSeeking = false
            }
        })
    }

    /**
     * Sets up the save button, the buy button and the usage counter from the trial state. The
     * check runs in a coroutine on the view lifecycle scope, so the binding is checked again after
     * it returns. Each call replaces the save button's click listener, so the last call decides
     * what a tap does. Enabled state: without full access the button is always enabled; with full
     * access it is enabled only when extractedText has content.
     */
    internal fun updateUiForAccessStatus() {
        if (_binding == null || !isAdded || context == null) return

        viewLifecycleOwner.lifecycleScope.launch {
            val hasFullAccess = TrialManager.hasFullAccess()
            val hasText = !extractedText.isNullOrEmpty()

            // Asegurarse de que el binding sigue siendo válido después de la suspensión
            if (_binding == null || !isAdded) return@launch

            // Without access the button buys the full version, so it stays clickable.
            binding.btnSaveMp3.isEnabled = !hasFullAccess || hasText

            // Without full access the save button opens the trial-expired dialog, and the monthly
            // counter is hidden.
            if (!hasFullAccess) {
                binding.btnSaveMp3.text = "Comprar Versión Completa"
                binding.btnSaveMp3.setOnClickListener { showTrialExpiredDialogInFragment() }
                binding.btnBuyFullVersion.visibility = View.VISIBLE // Mostrar también el botón de compra directo
                // Ocultar contador si no tiene acceso completo
                binding.tvUsageCounter.visibility = View.GONE
            } else {
                // With full access the counter reads like "Usos este mes: 3/N", where N is
                // UsageTracker.MONTHLY_LIMIT.
                binding.btnSaveMp3.text = getString(R.string.guardar_audio)

                val appContext = requireContext().applicationContext
                val currentUsage = UsageTracker.getCurrentUsage(appContext)
                binding.tvUsageCounter.text = "Usos este mes: $currentUsage/${UsageTracker.MONTHLY_LIMIT}"
                binding.tvUsageCounter.visibility = View.VISIBLE

                // Each tap starts a new coroutine that runs handleAccessStatus.
                binding.btnSaveMp3.setOnClickListener {
                    viewLifecycleOwner.lifecycleScope.launch { handleAccessStatus() }
                }
            }
        }
    }

    private fun openFilePicker() {
        if (!isAdded) return
        val mimeTypes = arrayOf(
            "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
            "text/plain",
            "application/pdf"
        )
        try {
            val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
                type = "*/*"
                putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes)
            }
            // Launching only happens when some activity can handle the intent. Otherwise the user
            // gets a toast instead of an ActivityNotFoundException.
            if (intent.resolveActivity(requireActivity().packageManager) != null) {
                selectFileLauncher.launch(intent)
            } else {
                Toast.makeText(requireContext(), "Error: No se encontró una aplicación de Archivos.", Toast.LENGTH_LONG).show()
            }
        } catch (e: Exception) {
            Log.e(LOG_TAG, "Excepción en openFilePicker", e)
            if (isAdded) Toast.makeText(requireContext(), "Error al abrir el selector de archivos.", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Runs on IO and returns the extracted text, or null when the job is cancelled, reading fails,
     * the format is unsupported or no text is found. The format is chosen from the display name
     * returned by getFileName, with case ignored, so "Notas.TXT" is read as text. The MIME type is
     * not used. The ML Kit recognizer is created for every format and closed in the finally block.
     */
    internal suspend fun readFile(uri: Uri): String? = withContext(Dispatchers.IO) {
        var recognizer: TextRecognizer? = null
        try {
            if (!isActive) return@withContext null // Chequeo de cancelación
            val appContext = activity?.applicationContext ?: return@withContext null
            val fileName = getFileName(uri)
            val inputStream = appContext.contentResolver.openInputStream(uri)
            val fullText = StringBuilder()
            recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)

            // A null stream returns null without a toast. The finally block still closes the
            // recognizer.
            if (inputStream == null) {
                Log.e(LOG_TAG, "InputStream nulo para URI: $uri")
                return@withContext null
            }

            // USAMOS 'use' para asegurar que el stream se cierre siempre
            inputStream.use { stream ->
                when {
                    // The whole file is decoded as UTF-8 and passed once through sanitizeText,
                    // which turns every line break into a space. A .txt file therefore becomes a
                    // single line, unlike .docx text.
                    fileName.endsWith(".txt", true) -> {
                        fullText.append(sanitizeText(stream.bufferedReader(Charsets.UTF_8).readText()))
                    }
                    // Body elements are read in document order. Each paragraph is cleaned and ends
                    // with "\n", and empty paragraphs are skipped. The line breaks let
                    // splitTextIntelligently cut at paragraph ends later.
                    fileName.endsWith(".docx", true) -> {
                        try {
                            // APACHE POI (MANUAL)
                            XWPFDocument(stream).use { document ->
                                for (element in document.bodyElements) {
                                    if (!isActive) { throw CancellationException("Lectura DOCX cancelada") } // Chequeo cancelación interna

                                    if (element is XWPFParagraph) {
                                        val cleanText = sanitizeText(element.text)
                                        if (cleanText.isNotEmpty()) {
                                            fullText.append(cleanText).append("\n")
                                        }
                                    } else if (element is XWPFTable) {
                                        // Una línea por fila, celdas separadas por tabulador
                                        for (row in element.rows) {
                                            // Each table row becomes one line of cleaned cells
                                            // joined by tabs; for example, cells "Nombre" and
                                            // "Edad" give "Nombre\tEdad\n". A row whose cells are
                                            // all empty still joins to tabs only, which isNotBlank
                                            // rejects.
                                            val rowText = row.tableCells.joinToString("\t") { cell ->
                                                sanitizeText(cell.text)
                                            }
                                            if (rowText.isNotBlank()) fullText.append(rowText).append("\n")
                                        }
                                    }
                                }
                            }
                        } catch (e: Exception) {
                            Log.e(LOG_TAG, "Error leyendo DOCX manualmente", e)
                            withContext(Dispatchers.Main) {
                                if (isAdded) Toast.makeText(requireContext(), "Error al leer el documento Word.", Toast.LENGTH_LONG).show()
                            }
                            return@withContext null
                        }
                    }
                    // PdfRenderer needs a seekable file descriptor, so a second handle is opened
                    // from the same Uri. The input stream opened above is not read for PDFs but is
                    // still closed by use. A null descriptor throws into the general catch below.
                    fileName.endsWith(".pdf", true) -> {
                        // MLKIT (OCR) PARA PDF
                        // PdfRenderer necesita un ParcelFileDescriptor, que es diferente del InputStream
                        appContext.contentResolver.openFileDescriptor(uri, "r")?.use { pfd ->
                            PdfRenderer(pfd).use { renderer ->
                                for (i in 0 until renderer.pageCount) {
                                    if (!isActive) { throw CancellationException("Lectura PDF cancelada") } // Chequeo cancelación

                                    withContext(Dispatchers.Main) {
                                        // Progress is updated on the main thread through _binding,
                                        // so it is skipped once the view is gone.
                                        _binding?.tvProgressStatus?.text = "Leyendo página ${i + 1} de ${renderer.pageCount}..."
                                    }

                                    val page = renderer.openPage(i)
                                    // Se renderiza al doble de tamaño para el OCR
                                    val bitmap = Bitmap.createBitmap(page.width * 2, page.height * 2, Bitmap.Config.ARGB_8888)
                                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                                    page.close()

                                    val image = InputImage.fromBitmap(bitmap, 0)
                                    try {
                                        // await suspends until the ML Kit task finishes. A failure
                                        // on one page is only logged, and the loop moves on to the
                                        // next page. The finally block recycles each page bitmap
                                        // whether OCR worked or not.
                                        val result = recognizer.process(image).await()
                                        fullText.append(sanitizeText(result.text)).append("\n")
                                    } catch (e: Exception) {
                                        Log.e(LOG_TAG, "Error ML Kit pág $i", e)
                                    } finally {
                                        bitmap.recycle()
                                    }
                                }
                            }
                        } ?: throw Exception("PFD nulo")
                    }
                    else -> {
                        // An unsupported format leaves fullText empty, so the no-text branch below
                        // also runs and null is returned.
                        withContext(Dispatchers.Main) {
                            if (isAdded) Toast.makeText(requireContext(), "Formato no soportado: $fileName", Toast.LENGTH_LONG).show()
                        }
                    }
                }
            }

            return@withContext if (fullText.isNotEmpty()) {
                fullText.toString()
            } else {
                withContext(Dispatchers.Main) {
                    if (isAdded) Toast.makeText(requireContext(), "No se encontró texto en el documento.", Toast.LENGTH_LONG).show()
                }
                null
            }
        } catch (e: CancellationException) {
            Log.w(LOG_TAG, "Lectura de archivo interrumpida: ${e.message}")
            return@withContext null
        } catch (e: Exception) {
            Log.e(LOG_TAG, "Error EXCEPCIONAL en readFile", e)
            withContext(Dispatchers.Main) {
                if (isAdded) Toast.makeText(requireContext(), "Error al leer el archivo.", Toast.LENGTH_LONG).show()
            }
            return@withContext null
        } finally {
            recognizer?.close()
        }
    }

    /**
     * Fills the engine dropdown and starts the default engine. A throwaway TextToSpeech with no
     * listener is created only to read the engine list and is shut down right away. The default
     * package comes from the TTS_DEFAULT_SYNTH secure setting. If that is null or unreadable, a
     * second throwaway instance supplies its defaultEngine.
     */
    private fun initializeTtsEngines() {
        if (!isAdded) return
        val context = requireContext() // Usar requireContext() es seguro aquí si ya se chequeó isAdded
        // Se crea una instancia temporal que solo se usa para obtener la lista de motores
        val tempTtsForEnginesQuery = try {
            TextToSpeech(context, null)
        } catch (e: Exception) {
            null
        } ?: return
        val engines = try {
            tempTtsForEnginesQuery.engines
        } catch (e: Exception) {
            null
        }
        try {
            tempTtsForEnginesQuery.shutdown() // Liberar recursos de esta instancia temporal
        } catch (e: Exception) {
        }

        if (engines.isNullOrEmpty()) {
            Toast.makeText(context, "No se encontraron motores de Texto a Voz.", Toast.LENGTH_LONG).show()
            return
        }

        friendlyEngineMap.clear()
        // Engines without a label are left out. If two engines share a label, the later one's
        // package replaces the earlier one in the map, while the label appears twice in the list.
        val engineDisplayNames = engines.mapNotNull { engine ->
            engine.label?.let { label ->
                friendlyEngineMap[label] = engine.name
                label
            }
        }

        if (isAdded && _binding != null) { // Verificar de nuevo antes de usar binding y adapter
            val engineAdapter = ArrayAdapter(context, R.layout.list_item_dropdown, engineDisplayNames)
            binding.autoCompleteTextViewEngine.setAdapter(engineAdapter)

            val defaultEnginePackageName: String? = try {
                Settings.Secure.getString(context.contentResolver, Settings.Secure.TTS_DEFAULT_SYNTH)
            } catch (e: Exception) {
                Log.e(LOG_TAG, "No se pudo obtener TTS default", e)
                null
            } ?: try {
                // fallback
                val fallbackTts = TextToSpeech(context, null)
                val fallbackEngine = fallbackTts.defaultEngine
                fallbackTts.shutdown()
                fallbackEngine
            } catch (e: Exception) {
                Log.e(LOG_TAG, "No se pudo obtener defaultEngine de TTS", e)
                null
            }

            // Shows the label of the engine whose package matches the default. If none matches,
            // the first label in the list is shown.
            val defaultEngineFriendlyName = engines.find { it.name == defaultEnginePackageName }?.label ?:
                                            engineDisplayNames.firstOrNull()

            if (defaultEngineFriendlyName != null) {
                binding.autoCompleteTextViewEngine.setText(defaultEngineFriendlyName, false)
                initializeTtsWithEngine(defaultEnginePackageName) // Pasar el nombre del paquete del motor
            } else if (engineDisplayNames.isNotEmpty()) {
                val firstEngineName = engineDisplayNames.first()
                binding.autoCompleteTextViewEngine.setText(firstEngineName, false)
                initializeTtsWithEngine(friendlyEngineMap[firstEngineName])
            }
        }
    }

    /**
     * Stops and releases the current engine and marks TTS as not ready before building the new
     * one. Readiness comes back only through ttsInitListener, which reads the tts field, so the
     * new instance must be stored there. If construction throws, tts still holds the instance that
     * was just shut down, and isTtsInitialized stays false.
     */
    private fun initializeTtsWithEngine(enginePackageName: String?) {
        if (!isAdded) return
        Log.d(LOG_TAG, "Inicializando TTS con motor: $enginePackageName")
        tts?.stop()
        tts?.shutdown()
        isTtsInitialized = false
        selectedEnginePackageName = enginePackageName
        updateUiForAccessStatus()

        try {
            tts = TextToSpeech(requireContext(), ttsInitListener, enginePackageName)
        } catch (e: Exception) {
            Log.e(LOG_TAG, "Excepción al crear instancia de TextToSpeech", e)
            if(isAdded) Toast.makeText(requireContext(), "Error al iniciar motor TTS.", Toast.LENGTH_SHORT).show()
        }
    }
    /**
     * Lists the current engine's voices whose language code starts with "es" and picks one to
     * apply. The dropdown is cleared first, so an engine without Spanish voices leaves it empty
     * instead of showing another engine's voices.
     */
    internal fun loadAndSetVoices() {
        if (!isAdded || _binding == null) return
        val context = requireContext()
        val currentTtsInstance = tts ?: return // Si tts es nulo, no hacer nada

        Log.d(LOG_TAG, "Cargando voces para motor: $selectedEnginePackageName")

        val spanishVoices = try {
            currentTtsInstance.voices
                ?.filter { it.locale.language.startsWith("es") }
                ?.sortedBy { it.name }
        } catch (e: Exception) {
            null
        }

        binding.autoCompleteTextView.setText("", false)
        val voiceDropdownAdapter = ArrayAdapter(context, R.layout.list_item_dropdown, mutableListOf<String>())
        binding.autoCompleteTextView.setAdapter(voiceDropdownAdapter)

        if (spanishVoices.isNullOrEmpty()) {
            Toast.makeText(context, "Este motor no tiene voces en español.", Toast.LENGTH_LONG).show()
            return
        }

        friendlyVoiceMap.clear()
        val voiceDisplayNames = mutableListOf<String>()
        // Voices are grouped by locale so that the fallback numbers "Voz 1", "Voz 2" restart
        // within each locale.
        val voicesByLocale = spanishVoices.groupBy { it.locale }

        voicesByLocale.forEach { (locale, voicesInLocale) ->
            voicesInLocale.forEachIndexed { index, voice ->
                val countryName = locale.displayCountry ?: ""
                var languageName = locale.displayLanguage
                if (languageName.isNotEmpty()) {
                    languageName = languageName[0].titlecase(Locale.getDefault()) + languageName.substring(1)
                }

                val networkStatus = if (voice.isNetworkConnectionRequired) "(Red)" else ""
                val voiceNameClean = voice.name ?: ""
                // Names such as "es-es-x-eea-local" contain "-" and no space and count as generic.
                // Generic names, names containing ":" and empty names are replaced by the numbered
                // fallback.
                val isGenericName = voiceNameClean.contains("-") && !voiceNameClean.contains(" ")
                val cleanVoiceNameForDisplay = if (voiceNameClean.isNotEmpty() && !isGenericName && !voiceNameClean.contains(":")) {
                    voiceNameClean
                } else {
                    "Voz ${index + 1}"
                }

                // Labels are built from display names in the device locale. For a voice with
                // locale "es" and no country, "Español () - Voz 1 " becomes "Español - Voz 1" once
                // "() " is removed and the result trimmed. A network-only voice gets a trailing
                // "(Red)".
                val friendlyName = "$languageName ($countryName) - $cleanVoiceNameForDisplay $networkStatus".replace("() ", "").trim()

                // Con nombres duplicados se conserva el primer resultado
                if (!friendlyVoiceMap.containsKey(friendlyName)) {
                    voiceDisplayNames.add(friendlyName)
                    friendlyVoiceMap[friendlyName] = voice
                }
            }
        }

        if (isAdded && _binding != null) { // Re-chequeo antes de actualizar UI del adapter
            val sortedDistinctVoiceDisplayNames = voiceDisplayNames.distinct().sorted()
            voiceDropdownAdapter.clear()
            voiceDropdownAdapter.addAll(sortedDistinctVoiceDisplayNames)
            voiceDropdownAdapter.notifyDataSetChanged()

            if (sortedDistinctVoiceDisplayNames.isNotEmpty()) {
                val defaultVoice = try {
                    currentTtsInstance.defaultVoice
                } catch (e: Exception) {
                    null
                }
                // The first label in alphabetical order is chosen unless a mapped voice has the
                // same name as the engine's default voice, in which case that voice's label is
                // chosen.
                var selectedFriendlyName = sortedDistinctVoiceDisplayNames.first()
                if (defaultVoice != null) {
                    friendlyVoiceMap.entries.find { it.value.name == defaultVoice.name }?.let {
                        selectedFriendlyName = it.key
                    }
                }
                try {
                    currentTtsInstance.setVoice(friendlyVoiceMap[selectedFriendlyName])
                    binding.autoCompleteTextView.setText(selectedFriendlyName, false)
                } catch (e: Exception) {
                    Log.e(LOG_TAG, "Error al establecer voz", e)
                }
            }
        }
    }

    /**
     * QUEUE_FLUSH drops anything the engine has queued and speaks the sample at once. The
     * timestamp in the utterance id keeps successive tests distinct.
     */
    private fun testCurrentVoice() {
        if (!isAdded) return
        if (isTtsInitialized && tts != null) {
            val utteranceId = "test_voice_${System.currentTimeMillis()}"
            val result = tts?.speak("Esta es una prueba de la voz seleccionada.", TextToSpeech.QUEUE_FLUSH, null, utteranceId)
            if (result == TextToSpeech.ERROR) {
                Toast.makeText(requireContext(), "Error al probar la voz.", Toast.LENGTH_SHORT).show()
            }
        } else {
            Toast.makeText(requireContext(), "Motor de voz no listo.", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Turns text into one saved WAV. It needs a ready engine, disables the save button and the
     * engine selector, and then works on IO. Text is cut into chunks of at most 1500 characters,
     * and each chunk is cleaned with sanitizeText after the cut, so line breaks can still guide
     * the cut. Chunks are spoken one at a time into temporary files in cacheDir. A failed chunk
     * marks the run unsuccessful but does not stop it, and every valid part still reaches
     * finalizeConversion.
     */
    internal fun convertTextToWav(text: String) {
        if (!isAdded || _binding == null) return
        Log.d(LOG_TAG, "Iniciando convertTextToWav...")

        // The instance is captured once so that every chunk uses the same engine even if the tts
        // field changes during the run.
        val currentTtsInstance = tts // Capturar la instancia de TTS
        if (!isTtsInitialized || currentTtsInstance == null) {
            Toast.makeText(requireContext(), "El motor de voz no está listo.", Toast.LENGTH_SHORT).show()
            updateUiForAccessStatus() // Actualizar UI por si el estado de TTS cambió
            return
        }

        binding.progressLayout.visibility = View.VISIBLE
        binding.btnSaveMp3.isEnabled = false // Deshabilitar botón de guardar durante el proceso
        // Changing engines would shut down the one synthesizing, whose pending part then never ends.
        binding.layoutEngine.isEnabled = false

        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) { // Ejecutar en hilo de IO
            // For example, about 4000 characters of text give at least three chunks.
            val maxChars = 1500
            val textChunks = splitTextIntelligently(text, maxChars)
                .map { sanitizeText(it) }

            val audioChunkFiles = mutableListOf<File>()
            val tempFilesToDelete = mutableListOf<File>()
            var conversionSuccessful = true

            if (textChunks.isEmpty()) {
                withContext(Dispatchers.Main) {
                    _binding?.progressLayout?.visibility = View.GONE
                    _binding?.layoutEngine?.isEnabled = true
                    if (isAdded) Toast.makeText(requireContext(), "No hay texto para convertir.", Toast.LENGTH_SHORT).show()
                    updateUiForAccessStatus()
                }
                return@launch
            }

            Log.d(LOG_TAG, "Procesando ${textChunks.size} chunks de texto... (SECUENCIALMENTE)")

            for ((index, chunk) in textChunks.withIndex()) {
                if (!isActive) { // Chequear cancelación de la corutina
                    conversionSuccessful = false
                    break
                }
                // A chunk that sanitizeText emptied is skipped, and no temp file is made for it.
                if (chunk.isBlank()) continue

                // Usar withContext para llamar a funciones que deben actualizar la UI
                // desde el hilo principal, incluso si estamos en Dispatchers.IO
                withContext(Dispatchers.Main) {
                    _binding?.tvProgressStatus?.text = "Generando audio: parte ${index + 1} de ${textChunks.size}..."
                }

                val tempFile: File
                try {
                    tempFile = File.createTempFile("ayvu_part_${index}_", ".wav", requireContext().cacheDir)
                    tempFilesToDelete.add(tempFile)
                } catch (e: Exception) {
                    Log.e(LOG_TAG, "Error creando temp file para chunk $index", e)
                    conversionSuccessful = false
                    continue // Saltar a la siguiente iteración si el archivo temporal falla
                }

                // Each id carries the chunk index and a timestamp, so the listener in
                // synthesizeToFileSuspending responds only to this chunk's callbacks.
                val utteranceId = "chunk_${index}_${System.currentTimeMillis()}"

                // EJECUCIÓN SECUENCIAL CON AWAIT
                val isSuccess = synthesizeToFileSuspending(currentTtsInstance, chunk, tempFile, utteranceId)

                // A file no longer than the 44-byte WAV header holds no audio, so it counts as a
                // failure even when the engine reported success.
                if (isSuccess && tempFile.exists() && tempFile.length() > WAV_HEADER_SIZE) {
                    Log.d(LOG_TAG, "Chunk ${utteranceId} verificado. Tamaño: ${tempFile.length()}")
                    audioChunkFiles.add(tempFile)
                } else {
                    Log.e(LOG_TAG, "Chunk ${utteranceId} falló. Éxito: $isSuccess, Tamaño: ${tempFile.length()}")
                    conversionSuccessful = false
                }
            }

            Log.d(LOG_TAG, "Proceso TTS terminado. Éxito: $conversionSuccessful. Archivos válidos: ${audioChunkFiles.size}")

            finalizeConversion(audioChunkFiles, tempFilesToDelete, conversionSuccessful)
        }
    }

    /**
     * Merges the valid parts, deletes every temporary part file and restores the UI on the main
     * thread. If the fragment is already detached, it only deletes the temporary files. The
     * monthly usage count goes up whenever a final Uri was saved, including runs where some parts
     * failed, and the toast text tells those two cases apart.
     */
    private suspend fun finalizeConversion(audioChunkFiles: List<File>, allTempFiles: List<File>, wasSuccessful: Boolean) {
        if (!isAdded) {
            withContext(Dispatchers.IO) { allTempFiles.forEach { if (it.exists()) it.delete() } }
            return
        }

        Log.d(LOG_TAG, "Finalizando conversión. Éxito: $wasSuccessful. Archivos válidos: ${audioChunkFiles.size}")

        var finalAudioUri: Uri? = null
        if (audioChunkFiles.isNotEmpty()) {
            withContext(Dispatchers.Main) {
                _binding?.tvProgressStatus?.text = "Uniendo ${audioChunkFiles.size} partes de audio..."
            }
            // mergeWavFiles reads the first element of the list, so it is only called when at
            // least one part exists.
            finalAudioUri = mergeWavFiles(audioChunkFiles)
        } else {
            Log.e(LOG_TAG, "No se generaron archivos de audio válidos.")
        }

        withContext(Dispatchers.IO) {
            allTempFiles.forEach { if (it.exists()) it.delete() }
        }

        withContext(Dispatchers.Main) {
            if (!isAdded || _binding == null) return@withContext
            binding.progressLayout.visibility = View.GONE
            binding.btnSelectDocx.isEnabled = true
            binding.layoutEngine.isEnabled = true
            val savedUri = finalAudioUri
            if (savedUri != null) {
                UsageTracker.incrementMonthlyCreationCount(requireContext())
                val message = if (wasSuccessful) "Audio guardado en Música/AyvuDocx." else "Audio guardado, pero algunas partes fallaron."
                Toast.makeText(requireContext(), message, Toast.LENGTH_LONG).show()
                showPlayer(savedUri)
            } else {
                Toast.makeText(requireContext(), "No se pudo generar el audio.", Toast.LENGTH_LONG).show()
            }
            updateUiForAccessStatus()
        }
    }

    /**
     * Shows the player and starts AudioPlayerService in the foreground with a one-track playlist.
     * For example, originalFileName "Informe final.docx" gives the title "Informe_final". The
     * service is bound only if no binding exists. If one exists, only the UI callbacks are
     * attached again.
     */
    internal fun showPlayer(audioUri: Uri) {
        if (!isAdded || _binding == null) return
        binding.playerLayout.visibility = View.VISIBLE

        val trackUris = arrayListOf(audioUri.toString())
        val trackTitles = arrayListOf(originalFileName.substringBeforeLast(".").replace(Regex("[^a-zA-Z0-9._-]"), "_"))

        val serviceIntent = Intent(requireContext(), AudioPlayerService::class.java).apply {
            action = AudioPlayerService.ACTION_START_PLAYLIST
            putStringArrayListExtra("EXTRA_TRACK_URIS", trackUris)
            putStringArrayListExtra("EXTRA_TRACK_TITLES", trackTitles)
            putExtra("EXTRA_START_INDEX", 0) // Empezar con la primera pista
            // Lets the service read the MediaStore Uri passed in the extras.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }

        try {
            requireContext().startForegroundService(serviceIntent)
            if (!isServiceBound) { // Solo enlazar si no está ya enlazado
                requireContext().bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE)
            } else {
                setupPlayerWithService()
            }
        } catch (e: Exception) {
            if (isAdded) Toast.makeText(context, "Error al iniciar reproductor.", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Returns the document's display name, with every character outside [a-zA-Z0-9.-_] replaced by
     * "_" and the result cut to 100 characters. For example, "Mi Carta (1).docx" gives
     * "Mi_Carta__1_.docx" and "Canción.txt" gives "Canci_n.txt". If the fragment is detached, the
     * query fails, there is no row or the name is empty, it returns "audio_generado", which has no
     * extension.
     */
    internal fun getFileName(uri: Uri): String {
        var result = "audio_generado"
        if (!isAdded) return result

        try {
            requireContext().contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    if (nameIndex != -1) {
                        cursor.getString(nameIndex)?.let { fullName ->
                            result = fullName.replace(Regex("[^a-zA-Z0-9.\\-_]"), "_").take(100)
                        }
                    }
                }
            }
        } catch (e: Exception) { Log.e(LOG_TAG, "Error obteniendo nombre de archivo.", e) }
        return result.ifEmpty { "audio_generado" }
    }

    /**
     * Builds one WAV in cacheDir named "AyvuDocx_<name>.wav". The first part is copied whole,
     * header included. Every later part is copied without its first 44 bytes, which assumes every
     * part has a 44-byte header and the same audio format. For example, parts of 44+1000, 44+2000
     * and 44+3000 bytes give a 6044-byte file. The header's size fields are then patched, and the
     * file is moved into MediaStore. Any exception deletes the partial file and returns null.
     */
    private suspend fun mergeWavFiles(filesToMerge: List<File>): Uri? = withContext(Dispatchers.IO) {
        var finalFile: File? = null
        try {
            if (!isActive) return@withContext null
            val appContext = activity?.applicationContext ?: return@withContext null

            val cleanOriginalFileName = originalFileName.replace(Regex("[^a-zA-Z0-9._-]"), "_")
            val finalFileName = "${APP_ARTIST}_$cleanOriginalFileName.wav"
            finalFile = File(appContext.cacheDir ?: return@withContext null, finalFileName)

            // Usamos BufferedOutputStream para mejorar rendimiento de escritura en disco
            FileOutputStream(finalFile).buffered().use { fos ->
                // Procesar el primer archivo (Cabecera + Datos)
                FileInputStream(filesToMerge[0]).buffered().use { fis ->
                    fis.copyTo(fos)
                }

                // Procesar el resto saltando los 44 bytes de cabecera
                for (i in 1 until filesToMerge.size) {
                    if (!isActive) throw CancellationException("Merge cancelado")
                    FileInputStream(filesToMerge[i]).buffered().use { fis ->
                        fis.skip(WAV_HEADER_SIZE.toLong())
                        fis.copyTo(fos)
                    }
                }
            }

            // The first part's header still holds that part's sizes, so the sizes must be
            // rewritten before the file is published.
            updateWavHeader(finalFile)
            return@withContext copyAudioToMusicFolder(finalFile)

        } catch (e: Exception) {
            Log.e(LOG_TAG, "Fallo en merge", e)
            finalFile?.delete() // Limpiar basura si falla
            return@withContext null
        }
    }
    /**
     * Copies the cache WAV into the Music/AyvuDocx collection and returns its MediaStore Uri, or
     * null. On Android 10 and later, the row is inserted with a relative path and IS_PENDING=1,
     * which hides it from other apps until the bytes are written, and is then updated to 0. On
     * older versions, the folder is created under the public Music directory and its absolute path
     * is stored in DATA.
     */
    private suspend fun copyAudioToMusicFolder(fileToCopy: File): Uri? = withContext(Dispatchers.IO) {
        // Verificaciones iniciales
        if (!isActive) return@withContext null
        val appContext = activity?.applicationContext ?: return@withContext null

        if (!fileToCopy.exists()) return@withContext null

        val resolver = appContext.contentResolver
        var fileUri: Uri? = null
        val contentValues = ContentValues().apply {
            put(MediaStore.Audio.Media.DISPLAY_NAME, fileToCopy.name)
            put(MediaStore.Audio.Media.MIME_TYPE, "audio/wav")
            put(MediaStore.Audio.Media.ARTIST, APP_ARTIST)
            // MediaStore date columns are in seconds, so the current time in milliseconds is
            // divided by 1000.
            val now = System.currentTimeMillis() / 1000
            put(MediaStore.Audio.Media.DATE_ADDED, now)
            put(MediaStore.Audio.Media.DATE_MODIFIED, now)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(MediaStore.Audio.Media.RELATIVE_PATH, Environment.DIRECTORY_MUSIC + File.separator + APP_ARTIST)
                put(MediaStore.Audio.Media.IS_PENDING, 1)
            } else {
                val destDir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), APP_ARTIST)
                if (!destDir.exists() && !destDir.mkdirs()) {
                    return@withContext null // Fallo al crear carpeta
                }
                put(MediaStore.Audio.Media.DATA, File(destDir, fileToCopy.name).absolutePath)
            }
        }

        val collectionUri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        } else {
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        }

        var success = false
        try {
            // A null insert, a null output stream or a copy error all lead to the catch block.
            // That block deletes the inserted row so no empty or pending entry is left behind.
            fileUri = resolver.insert(collectionUri, contentValues) ?: throw Exception("Insert devolvió null")

            // Escritura del archivo
            resolver.openOutputStream(fileUri)?.use { outStream ->
                // Usamos el .use para el input también, asegurando el cierre
                FileInputStream(fileToCopy).use { inStream ->
                    inStream.copyTo(outStream)
                }
            } ?: throw Exception("openOutputStream devolvió null")

            // Restaurar visibilidad en Android 10+
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                contentValues.clear()
                contentValues.put(MediaStore.Audio.Media.IS_PENDING, 0)
                resolver.update(fileUri, contentValues, null, null)
            }

            // Notificar al sistema
            appContext.sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, fileUri))
            success = true

        } catch (e: Exception) {
            Log.e(LOG_TAG, "Error copiando a MediaStore", e)
            // Borrar la entrada parcial si falló
            fileUri?.let { runCatching { resolver.delete(it, null, null) } }
            fileUri = null

            // Mostrar Toast seguro en Main
            withContext(Dispatchers.Main) {
                Toast.makeText(appContext, "Error al guardar el audio en la carpeta Música.", Toast.LENGTH_LONG).show()
            }
        } finally {
            // Limpieza del archivo caché, haya éxito o no
            if (fileToCopy.exists() && !fileToCopy.delete()) {
                Log.w(LOG_TAG, "No se pudo borrar caché")
            }
        }

        return@withContext if (success) fileUri else null
    }

    /**
     * Rewrites the two RIFF size fields of the merged file. The chunk size at offset 4 is the file
     * length minus 8. The data size at offset 40 is the file length minus 44.
     * RandomAccessFile.writeInt writes big-endian, so reverseBytes turns each value into the
     * little-endian order WAV expects. For example, a 6044-byte file gets 6036, written as bytes
     * 94 17 00 00, and 6000 for the data size. Files shorter than the header are left untouched.
     * All other header fields keep the first part's values.
     */
    private fun updateWavHeader(wavFile: File) {
        try {
            RandomAccessFile(wavFile, "rw").use { raf ->
                val fileLength = raf.length()
                if (fileLength < WAV_HEADER_SIZE) return // Archivo corrupto o muy pequeño

                val dataLength = fileLength - WAV_HEADER_SIZE
                val chunkSize = fileLength - 8

                // 1. ChunkSize (offset 4, 32-bit, Little Endian)
                // Se debe escribir el entero en formato Little Endian (el bajo primero)
                raf.seek(4)
                raf.writeInt(Integer.reverseBytes(chunkSize.toInt()))

                // 2. Subchunk2Size (offset 40, 32-bit, Little Endian)
                raf.seek(40)
                raf.writeInt(Integer.reverseBytes(dataLength.toInt()))
            }
        } catch (e: Exception) {
            Log.e(LOG_TAG, "Error en updateWavHeader", e)
        }
    }
    /**
     * Turns every run of whitespace into one space, then deletes every character except letters,
     * digits, space and . , ¿ ? ¡ ! ( ) : ; - ' " _, then trims. For example, "Hola\n\n¿qué tal?
     * #1" becomes "Hola ¿qué tal? 1".
     */
    internal fun sanitizeText(text: String): String {
        return text.replace(Regex("\\s+"), " ") // Reemplazar cualquier espacio por un solo espacio
                   .replace(Regex("[^\\p{L}\\p{N}.,¿?¡!():;\\- '\"_ ]"), "") // Eliminar caracteres no deseados
                   .trim()
    }

    /**
     * Wraps one synthesizeToFile call so the caller can wait for it. The listener replaces any
     * listener set before on this engine and answers only to this utteranceId. It resumes with
     * true on onDone and false on either onError, and the isActive checks allow only one resume.
     * It is registered before synthesis starts so a fast completion is still caught. The caller
     * waits for each chunk before starting the next, so only one utterance is pending at a time.
     */
    private suspend fun synthesizeToFileSuspending(tts: TextToSpeech, text: String, file: File, utteranceId: String): Boolean = suspendCancellableCoroutine { continuation ->
        // El listener reanuda la corutina cuando termina o falla esta síntesis
        tts.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(id: String?) {}

            override fun onDone(id: String?) {
                if (id == utteranceId && continuation.isActive) continuation.resume(true)
            }

            @Deprecated("Deprecated in Java")
            override fun onError(id: String?) {
                if (id == utteranceId && continuation.isActive) continuation.resume(false)
            }

            override fun onError(id: String?, errorCode: Int) {
                if (id == utteranceId && continuation.isActive) continuation.resume(false)
            }
        })
        // Cancelar TTS si la corutina es cancelada (por ejemplo, si el usuario cierra el fragmento).
        continuation.invokeOnCancellation {
            tts.stop()
        }

        val result = tts.synthesizeToFile(text, null, file, utteranceId)

        // When the engine rejects the request at once, no listener callback follows, so the
        // coroutine is resumed with false here.
        if (result == TextToSpeech.ERROR) {
            Log.e(LOG_TAG, "synthesizeToFile falló inmediatamente para $utteranceId")
            if (continuation.isActive) {
                continuation.resume(false)
            }
        }
    }

    /**
     * Cuts text into trimmed, non-empty pieces of at most maxLength characters. Each cut goes just
     * after the last sentence ender in the window, else just after the last space, else exactly at
     * maxLength. A split point at index 0 is rejected, so every loop step consumes text. For
     * example, with maxLength 10, "Hola. Que tal amigo" gives "Hola.", "Que tal" and "amigo". Text
     * no longer than maxLength gives one trimmed chunk, or an empty list if it is blank.
     */
    private fun splitTextIntelligently(text: String, maxLength: Int): List<String> {
        if (text.length <= maxLength) return listOf(text.trim()).filter { it.isNotEmpty() }
        val chunks = mutableListOf<String>()
        var remainingText = text.trim()
        val sentenceEnders = charArrayOf('.', '?', '!', '\n', ';', ':')

        while (remainingText.isNotEmpty()) {
            if (remainingText.length <= maxLength) {
                chunks.add(remainingText)
                break
            }
            val textToSearchIn = remainingText.substring(0, maxLength)
            var splitIndex = textToSearchIn.lastIndexOfAny(sentenceEnders)

            if (splitIndex <= 0) { // No se encontró un buen punto de corte o está al inicio
                splitIndex = textToSearchIn.lastIndexOf(' ') // Intentar cortar en el último espacio
            }

            if (splitIndex <= 0) { // Si aún es 0 (texto muy largo sin espacios/puntuación efectiva en el chunk)
                splitIndex = maxLength // Forzar corte
            } else {
                splitIndex += 1 // Incluir el delimitador o espacio
            }

            chunks.add(remainingText.substring(0, splitIndex))
            remainingText = remainingText.substring(splitIndex)
        }
        return chunks.map { it.trim() }.filter { it.isNotEmpty() }
    }
    /**
     * The notification permission exists only from Android 13 (TIRAMISU), so the request is made
     * only there and only if not yet granted.
     */
    private fun askForNotificationPermission() {
        if (!isAdded) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }

    private fun updatePlayPauseButton(isPlaying: Boolean) {
        _binding?.btnPlayPause?.setImageResource(if (isPlaying) R.drawable.ic_pause else R.drawable.ic_play_arrow)
    }

    /**
     * Formats milliseconds as minutes and seconds, with minutes not capped at 59. For example,
     * 125000 gives "02:05" and 3700000 gives "61:40". Negative values show "--:--".
     */
    private fun formatMillis(millis: Long): String {
        if (millis < 0) return "--:--"
        return String.format(
            Locale.getDefault(),
            "%02d:%02d",
            TimeUnit.MILLISECONDS.toMinutes(millis),
            TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis))
        )
    }
    /**
     * Shows MainActivity's trial dialog. If the host activity is of another type, nothing happens.
     */
    private fun showTrialExpiredDialogInFragment() {
        if (!isAdded) return
        (activity as? MainActivity)?.showTrialExpiredDialog()
    }

    /**
     * APP_ARTIST is the output folder name, the MediaStore artist and the prefix of the merged
     * file's name. WAV_HEADER_SIZE is the length of the standard 44-byte PCM header. It is used
     * both to reject empty parts and to skip the headers of later parts.
     */
    companion object {
        private const val LOG_TAG = "CreationFragment"
        private const val APP_ARTIST = "AyvuDocx"
        private const val WAV_HEADER_SIZE = 44
    }
}
