/*
 * Lists this app's own audio files from MediaStore and hands a tapped track, with the whole list
 * as a playlist, to AudioPlayerService. A load starts from onViewCreated or swipe-to-refresh and
 * passes a permission check. The MediaStore query then runs on an IO coroutine, and the results
 * are swapped into audioFiles on the UI thread. Between onStart and onStop the fragment is bound
 * to the service, and once connected it installs a track-change callback that marks the playing
 * entry and refreshes the adapter. Because _binding is null outside the view's lifetime, the
 * asynchronous callbacks check it or isAdded before touching the UI.
 */
package py.cardus.docx2audio

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.provider.MediaStore
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.firebase.auth.ktx.auth
import com.google.firebase.ktx.Firebase

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import py.cardus.docx2audio.databinding.FragmentLibraryBinding

class LibraryFragment : Fragment() {

    /**
     * Non-null only between onCreateView and onDestroyView; binding throws outside that window, so
     * the asynchronous callbacks read _binding instead.
     */
    private var _binding: FragmentLibraryBinding? = null
    private val binding get() = _binding!!

    private lateinit var audioAdapter: AudioAdapter
    /**
     * Holds rows in query order, newest first, and that order becomes the playlist order and the
     * basis of the start index sent to the service.
     */
    private val audioFiles = mutableListOf<AudioFile>()
    private var audioPlayerService: AudioPlayerService? = null

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            // A connection that arrives after the fragment or its view is gone is ignored, and
            // audioPlayerService stays null.
            if (!isAdded || _binding == null) return
            try {
                // If the binder is not a LocalBinder, the cast throws and the catch leaves no
                // service reference.
                val binder = service as AudioPlayerService.LocalBinder
                audioPlayerService = binder.getService()
                setupServiceListener()
                Log.d("LibraryFragment", "Servicio de audio conectado.")
            } catch (e: Exception) {
                Log.e("LibraryFragment", "Error en onServiceConnected", e)
                audioPlayerService = null
            }
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            Log.w("LibraryFragment", "Servicio de audio desconectado.")
            audioPlayerService = null
        }
    }
    /**
     * Registered as a field initializer because the Activity Result API requires registration
     * before the fragment reaches the started state.
     */
    private val requestPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
            if (!isAdded) return@registerForActivityResult
            if (isGranted) {
                CoroutineScope(Dispatchers.IO).launch { loadAudioFiles() }
            } else {
                Toast.makeText(requireContext(), "Permiso denegado.", Toast.LENGTH_LONG).show()
                // Stops the spinner that a swipe may have started before the permission request.
                _binding?.swipeRefreshLayout?.isRefreshing = false
            }
        }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentLibraryBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupRecyclerView()
        binding.swipeRefreshLayout.setOnRefreshListener { checkPermissionsAndLoadAudio() }
        binding.btnLogout.setOnClickListener {
            Firebase.auth.signOut()
            val intent = Intent(requireActivity(), LoginActivity::class.java).apply {
                // Together the two flags clear every activity in the task, so Back cannot return
                // here after sign-out.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            }
            startActivity(intent)
            requireActivity().finish()
        }
        checkPermissionsAndLoadAudio()
    }

    override fun onStart() {
        super.onStart()
        activity?.let {
            val intent = Intent(it, AudioPlayerService::class.java)
            // The connection arrives asynchronously through serviceConnection; BIND_AUTO_CREATE
            // creates the service if it is not already running.
            it.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
        }
    }

    override fun onStop() {
        super.onStop()
        // onStart always binds, so the connection is released even if it never connected or was
        // dropped.
        try {
            activity?.unbindService(serviceConnection)
        } catch (e: Exception) {
            Log.w("LibraryFragment", "Error al desenlazar: ${e.message}")
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    private fun setupRecyclerView() {
        audioAdapter = AudioAdapter { clickedAudioFile ->
            startPlaylistFrom(clickedAudioFile)
        }
        binding.recyclerViewAudios.apply {
            layoutManager = LinearLayoutManager(requireContext())
            adapter = audioAdapter
        }
    }

    private fun setupServiceListener() {
        if (!isAdded) return
        // Each new connection replaces the earlier callback. The flag loop runs on whichever
        // thread the service calls from, and only the adapter refresh is posted to the UI thread.
        // For example, if currentUri equals the second file's uri, that file becomes playing and
        // every other file is cleared.
        audioPlayerService?.onTrackChanged = { currentUri ->
            for (file in audioFiles) {
                file.isPlaying = file.uri == currentUri
            }
            activity?.runOnUiThread {
                if (_binding != null) {
                    audioAdapter.notifyDataSetChanged()
                }
            }
        }
    }

    private fun startPlaylistFrom(selectedAudio: AudioFile) {
        if (!isAdded || context == null) return
        // Returns -1 when no equal entry is in the list, and then nothing is started.
        val startIndex = audioFiles.indexOf(selectedAudio)
        if (startIndex == -1) return
        // The URI and title lists are parallel, so entry i in both describes one track. Tapping
        // the third of five files sends start index 2.
        val uriList = ArrayList(audioFiles.map { it.uri.toString() })
        val titleList = ArrayList(audioFiles.map { it.title })
        val intent = Intent(requireContext(), AudioPlayerService::class.java).apply {
            action = AudioPlayerService.ACTION_START_PLAYLIST
            putStringArrayListExtra("EXTRA_TRACK_URIS", uriList)
            putStringArrayListExtra("EXTRA_TRACK_TITLES", titleList)
            putExtra("EXTRA_START_INDEX", startIndex)
            // Passes read access for the content URIs along with the intent.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        try {
            requireContext().startForegroundService(intent)
        } catch (e: Exception) {
            if (isAdded) Toast.makeText(requireContext(), "Error al reproducir.", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Intended to be called off the main thread, since it queries MediaStore synchronously.
     * Results are built in a local list, and every view or audioFiles change is posted to the UI
     * thread.
     */
    internal fun loadAudioFiles() {
        if (!isAdded) return
        activity?.runOnUiThread { _binding?.swipeRefreshLayout?.isRefreshing = true }
        val localAudioList = mutableListOf<AudioFile>()

        val collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        val projection = arrayOf(
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.DISPLAY_NAME
        )

        // Only audio files created by this app, identified by their name prefix
        val selection = "${MediaStore.Audio.Media.DISPLAY_NAME} LIKE ?"
        val selectionArgs = arrayOf("AyvuDocx_%")
        // Newest files come first.
        val sortOrder = "${MediaStore.Audio.Media.DATE_ADDED} DESC"

        try {
            val appContext = activity?.applicationContext
            val contentResolver = appContext?.contentResolver

            // A null resolver or a null cursor leaves localAudioList empty, which clears the shown
            // list.
            contentResolver?.query(collection, projection, selection, selectionArgs, sortOrder)
                ?.use { cursor ->
                    val idColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)
                    val nameColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME)

                    while (cursor.moveToNext()) {
                        val id = cursor.getLong(idColumn)
                        val name = cursor.getString(nameColumn)
                        // Builds the item URI by appending the row id to the audio collection URI.
                        val contentUri = Uri.withAppendedPath(collection, id.toString())
                        localAudioList.add(AudioFile(contentUri, name))
                    }
                }
        } catch (e: Exception) {
            Log.e("LibraryFragment", "Error al consultar MediaStore", e)
            // The shown list stays as it was, and the user is told the load failed.
            activity?.runOnUiThread {
                _binding?.swipeRefreshLayout?.isRefreshing = false
                if (isAdded) Toast.makeText(requireContext(), "Error al cargar los audios.", Toast.LENGTH_SHORT).show()
            }
            return
        }

        // The list is replaced on the UI thread, the same thread the adapter reads it from. If the
        // view is already gone, the results are dropped.
        activity?.runOnUiThread {
            if (_binding != null) {
                audioFiles.clear()
                audioFiles.addAll(localAudioList)
                audioAdapter.updateData(audioFiles)
                binding.swipeRefreshLayout.isRefreshing = false
            }
        }
    }

    private fun checkPermissionsAndLoadAudio() {
        if (!isAdded) return
        // Devices on API 33 and later need READ_MEDIA_AUDIO; older ones use READ_EXTERNAL_STORAGE.
        val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Manifest.permission.READ_MEDIA_AUDIO
        } else {
            Manifest.permission.READ_EXTERNAL_STORAGE
        }
        if (ContextCompat.checkSelfPermission(requireContext(), permission) == PackageManager.PERMISSION_GRANTED) {
            CoroutineScope(Dispatchers.IO).launch { loadAudioFiles() }
        } else {
            // The answer arrives in requestPermissionLauncher, which loads on grant or reports the
            // denial.
            requestPermissionLauncher.launch(permission)
        }
    }
}
