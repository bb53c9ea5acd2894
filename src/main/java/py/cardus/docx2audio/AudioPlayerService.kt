/*
 * Plays a list of audio URIs in an Android service, driven by start intents, by bound clients
 * through LocalBinder, and by a MediaSession with its media notification. A start intent stores
 * the URIs, titles and start index, and startPlayback launches playTrackAtIndex on the main-thread
 * scope. That method prepares a fresh MediaPlayer on the IO dispatcher, swaps it in, and starts
 * it. The shared state is mediaPlayer, currentTrackIndex and the playlist lists. Play/pause, seek
 * and a successful start end in updatePlaybackState, which rebuilds both the session state and the
 * notification.
 */
package py.cardus.docx2audio

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.media.session.MediaButtonReceiver
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The service is also its own audio focus listener, passed to every focus request it builds.
 */
class AudioPlayerService : Service(), AudioManager.OnAudioFocusChangeListener {

    /**
     * The player currently in use; it is replaced only after a newer one has finished preparing.
     */
    private var mediaPlayer: MediaPlayer? = null
    private val binder = LocalBinder()
    private val handler = Handler(Looper.getMainLooper())
    private var progressUpdateRunnable: Runnable? = null
    /**
     * The load started by the most recent startPlayback; cancelling it abandons that load.
     */
    private var playerJob: Job? = null
    private lateinit var mediaSession: MediaSessionCompat
    private lateinit var audioManager: AudioManager
    private var audioFocusRequest: AudioFocusRequest? = null
    /**
     * Parallel to playlistTitles by index; titles may be fewer, and missing ones get a fallback
     * title.
     */
    private var playlistUris: List<Uri> = emptyList()
    /**
     * Stays -1 until a start intent supplies an index.
     */
    private var currentTrackIndex = -1
    private var playlistTitles: List<String> = emptyList()
    /**
     * With SupervisorJob, one failed child does not cancel the scope; onDestroy cancels it as a
     * whole.
     */
    private val serviceScope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    /**
     * Position and duration in milliseconds, sent about once a second while playing; all three
     * callbacks are invoked from main-thread code here.
     */
    var onProgressUpdate: ((Int, Int) -> Unit)? = null
    var onStateChange: ((Boolean) -> Unit)? = null
    var onTrackChanged: ((Uri?) -> Unit)? = null

    /**
     * Hands bound clients in the same process the service instance itself, so they can set the
     * callbacks and call public methods directly.
     */
    inner class LocalBinder : Binder() {
        fun getService(): AudioPlayerService = this@AudioPlayerService
    }

    override fun onBind(intent: Intent?): IBinder = binder

    /**
     * The channel must exist before any notification is posted, and mediaSession must be set
     * before onStartCommand uses it.
     */
    override fun onCreate() {
        super.onCreate()
        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        createNotificationChannel()
        setupMediaSession()
    }

    override fun onAudioFocusChange(focusChange: Int) {
        when (focusChange) {
            AudioManager.AUDIOFOCUS_GAIN -> mediaPlayer?.setVolume(1.0f, 1.0f)
            // Pausing through togglePlayPause also abandons focus and reports the new state.
            AudioManager.AUDIOFOCUS_LOSS, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                // Solo pausamos si realmente se está reproduciendo. isPlaying() es seguro.
                if (isPlaying()) {
                    togglePlayPause()
                }
            }
            // Ducking lowers volume to 10%; a later AUDIOFOCUS_GAIN restores it to full.
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> mediaPlayer?.setVolume(0.1f, 0.1f)
        }
    }

    private suspend fun playTrackAtIndex(index: Int) {
        // An out-of-range index or refused focus returns before going foreground, so nothing
        // changes; e.g. with 3 URIs a start index of 5 plays nothing.
        if (index < 0 || index >= playlistUris.size || !requestAudioFocus()) {
            return
        }

        val trackUri = playlistUris[index]
        val trackTitle = playlistTitles.getOrElse(index) { "Audio Desconocido" }
        onTrackChanged?.invoke(trackUri)

        mediaSession.isActive = true
        // The loading notification is not ongoing, because createNotification marks it ongoing
        // only when playing and not loading.
        startForeground(NOTIFICATION_ID, createNotification(isLoading = true, title = trackTitle))

        // The new player, kept so that a failed or cancelled load can release it.
        var newPlayerInLoad: MediaPlayer? = null
        try {
            // Ejecutar la operación bloqueante en el hilo de IO
            val player = withContext(Dispatchers.IO) {
                // La primera comprobación de cancelación puede ahorrar recursos
                ensureActive()
                // The player is captured before setDataSource and prepare, so if either throws,
                // the catch block can still release it.
                MediaPlayer().also { newPlayerInLoad = it }.apply {
                    setAudioAttributes(
                        AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .build()
                    )
                    setDataSource(applicationContext, trackUri)
                    prepare() // Se ejecuta fuera del hilo principal
                }
            }

            // Vuelve al hilo principal (Main) automáticamente después del bloque withContext
            coroutineContext.ensureActive() // Segunda comprobación de seguridad

            // The previous player keeps running during the prepare and is released only here,
            // after the new one is ready.
            mediaPlayer?.release()
            mediaPlayer = player

            val metadata = MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, trackTitle)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, APP_ARTIST)
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, player.duration.toLong())
                .build()
            mediaSession.setMetadata(metadata)

            // After the last track nothing follows, so the stop is reported like a pause.
            player.setOnCompletionListener {
                // Not the last track: advance.
                if (currentTrackIndex < playlistUris.size - 1) playNextTrack() else { onStateChange?.invoke(false); updatePlaybackState() }
            }
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            player.setOnErrorListener { _, _, _ ->
                stopSelf()
                true
            }

            player.start()

            // Only a player that really started reports playing and begins the progress loop.
            if (player.isPlaying) {
                onStateChange?.invoke(true)
                updatePlaybackState()
                startUpdatingProgress()
            }

        } catch (e: Exception) {
            // A new player that did not become mediaPlayer is released.
            if (newPlayerInLoad !== mediaPlayer) newPlayerInLoad?.release()
            // A cancelled load only logs, since a newer load replaced it; any other failure stops
            // the service.
            if (e is CancellationException) {
                Log.d(LOG_TAG, "Reproducción cancelada")
            } else {
                Log.e(LOG_TAG, "Error al preparar el audio", e)
                stopSelf()
            }
        }
    }


    /**
     * Any load still in progress is cancelled by serviceScope.cancel(). Once mediaPlayer is null,
     * isPlaying() is false, so the next progress run stops reposting itself.
     */
    override fun onDestroy() {
        super.onDestroy()

        // Llama al callback ANTES de cancelar cualquier corrutina.
        onTrackChanged?.invoke(null)

        serviceScope.cancel()
        mediaPlayer?.release()
        mediaPlayer = null
        mediaSession.release()
        abandonAudioFocus()
    }

    /**
     * At either end of the playlist these do nothing, so completing the last track leaves the
     * player stopped there (its completion listener reports the stop).
     */
    private fun playNextTrack() { if (currentTrackIndex < playlistUris.size - 1) { currentTrackIndex++; startPlayback() } }
    /**
     * Mirrors playNextTrack: at index 0 it does nothing.
     */
    private fun playPreviousTrack() { if (currentTrackIndex > 0) { currentTrackIndex--; startPlayback() } }

    /**
     * Cancellation is cooperative: a blocking prepare() finishes, then the old load throws at its
     * next check and releases its own player. Because the scope uses Dispatchers.Main, state
     * changes happen on the main thread.
     */
    private fun startPlayback() {
        playerJob?.cancel()
        playerJob = serviceScope.launch {
            playTrackAtIndex(currentTrackIndex)
        }
    }

    /**
     * Only ACTION_START_PLAYLIST replaces the playlist; the index defaults to 0 and is
     * range-checked later by playTrackAtIndex.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        intent?.let {
            if (it.action == ACTION_START_PLAYLIST) {
                this.playlistUris = it.getStringArrayListExtra("EXTRA_TRACK_URIS")?.map(Uri::parse) ?: emptyList()
                this.playlistTitles = it.getStringArrayListExtra("EXTRA_TRACK_TITLES") ?: emptyList()
                this.currentTrackIndex = it.getIntExtra("EXTRA_START_INDEX", 0)
                if (playlistUris.isNotEmpty()) {
                    startPlayback()
                } else {
                    stopSelf()
                }
            }
        }
        // Every intent, including media button intents, goes to the session, which dispatches
        // button presses to the callback set in setupMediaSession.
        MediaButtonReceiver.handleIntent(mediaSession, intent)
        // If the system kills the service, it is not recreated.
        return START_NOT_STICKY
    }

    /**
     * Resuming needs audio focus; if focus is refused, nothing starts and false is reported. With
     * no player, start is skipped and the progress loop ends on its first run.
     */
    fun togglePlayPause() {
        if (isPlaying()) {
            mediaPlayer?.pause()
            abandonAudioFocus()
        } else {
            if (requestAudioFocus()) { mediaPlayer?.start(); startUpdatingProgress() }
        }
        onStateChange?.invoke(isPlaying())
        updatePlaybackState()
    }

    /**
     * Position is in milliseconds; without a player only the session state is refreshed.
     */
    fun seekTo(position: Int) {
        mediaPlayer?.seekTo(position)
        updatePlaybackState()
    }

    private fun setupMediaSession() {
        mediaSession = MediaSessionCompat(this, "AudioPlayerService")

        // Le decimos a la MediaSession qué actividad debe abrir cuando se toca la notificación.
        val sessionActivityIntent = Intent(applicationContext, MainActivity::class.java)
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent; FLAG_IMMUTABLE is
        // required by newer Android versions.
        val sessionActivityPendingIntent = PendingIntent.getActivity(
            applicationContext,
            0,
            sessionActivityIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        mediaSession.setSessionActivity(sessionActivityPendingIntent)

        mediaSession.setCallback(object : MediaSessionCompat.Callback() {
            // Play and pause both flip the current state rather than set it.
            override fun onPlay() { togglePlayPause() }
            override fun onPause() { togglePlayPause() }
            override fun onSkipToNext() { playNextTrack() }
            override fun onSkipToPrevious() { playPreviousTrack() }
            // The session gives a Long position, which is narrowed to Int for MediaPlayer.
            override fun onSeekTo(pos: Long) { seekTo(pos.toInt()) }
        })
    }

    /**
     * A new request replaces audioFocusRequest each time, so abandonAudioFocus releases the latest
     * one. Only AUDIOFOCUS_REQUEST_GRANTED counts as success.
     */
    private fun requestAudioFocus(): Boolean {
        val audioAttributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build()
        audioFocusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
            .setAudioAttributes(audioAttributes)
            .setAcceptsDelayedFocusGain(true)
            .setOnAudioFocusChangeListener(this)
            .build()
        val result = audioManager.requestAudioFocus(audioFocusRequest!!)
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
    }

    private fun abandonAudioFocus() { audioFocusRequest?.let { audioManager.abandonAudioFocusRequest(it) } }

    private fun updatePlaybackState() {
        val currentPos = mediaPlayer?.currentPosition?.toLong() ?: 0L
        // Skip actions depend on the position in the list: with 3 tracks, index 0 offers only
        // next, index 2 offers only previous, and index 1 offers both.
        val actions = PlaybackStateCompat.ACTION_PLAY_PAUSE or PlaybackStateCompat.ACTION_SEEK_TO or
                (if (currentTrackIndex > 0) PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS else 0L) or
                (if (currentTrackIndex < playlistUris.size - 1) PlaybackStateCompat.ACTION_SKIP_TO_NEXT else 0L)
        mediaSession.setPlaybackState(
            PlaybackStateCompat.Builder()
                .setState(
                    if (isPlaying()) PlaybackStateCompat.STATE_PLAYING else PlaybackStateCompat.STATE_PAUSED,
                    currentPos,
                    1.0f
                )
                .setActions(actions)
                .build()
        )
        updateNotification()
    }

    private fun createNotification(isLoading: Boolean = false, title: String? = null): Notification {
        // Title fallback order: the given title, then the session metadata title, then APP_ARTIST.
        val trackTitle = title ?: mediaSession.controller.metadata?.description?.title?.toString() ?: APP_ARTIST
        // These media-button pending intents return through onStartCommand, whose handleIntent
        // dispatches them to the session callback.
        val previousAction = NotificationCompat.Action(R.drawable.ic_skip_previous, "Anterior", MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS))
        val playPauseAction = NotificationCompat.Action(if (isPlaying()) R.drawable.ic_pause else R.drawable.ic_play_arrow, if (isPlaying()) "Pausar" else "Reproducir", MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_PLAY_PAUSE))
        val nextAction = NotificationCompat.Action(R.drawable.ic_skip_next, "Siguiente", MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_SKIP_TO_NEXT))
        val mediaStyle = androidx.media.app.NotificationCompat.MediaStyle()
            .setMediaSession(mediaSession.sessionToken).setShowActionsInCompactView(0, 1, 2)
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(trackTitle)
            .setContentText(APP_ARTIST)
            .setSmallIcon(R.drawable.ic_stat_name)
            .setLargeIcon(drawableToBitmap(ContextCompat.getDrawable(applicationContext, R.mipmap.ic_launcher)))
            .setContentIntent(mediaSession.controller.sessionActivity)
            .addAction(previousAction)
            .addAction(playPauseAction)
            .addAction(nextAction)
            .setStyle(mediaStyle)
            .setOngoing(isPlaying() && !isLoading)
            .setOnlyAlertOnce(true)
            .build()
    }

    /**
     * Reusing NOTIFICATION_ID replaces the foreground notification instead of adding a second one.
     */
    private fun updateNotification() {
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(NOTIFICATION_ID, createNotification())
    }

    fun isPlaying(): Boolean {
        // Devuelve false si mediaPlayer es nulo, en lugar de crashear.
        return mediaPlayer?.isPlaying ?: false
    }
    /**
     * Only one loop runs at a time. It reports right away, then every 1000 ms, and it stops
     * reposting once playback stops, so resuming must call this again.
     */
    private fun startUpdatingProgress() {
        stopUpdatingProgress()
        progressUpdateRunnable = object : Runnable {
            override fun run() {
                if (isPlaying()) {
                    mediaPlayer?.let { onProgressUpdate?.invoke(it.currentPosition, it.duration) }
                    handler.postDelayed(this, 1000)
                }
            }
        }
        handler.post(progressUpdateRunnable!!)
    }
    /**
     * Removes only pending posts; a run already executing still finishes.
     */
    private fun stopUpdatingProgress() { progressUpdateRunnable?.let { handler.removeCallbacks(it) } }
    /**
     * IMPORTANCE_LOW keeps the channel silent, which suits frequent updates.
     */
    private fun createNotificationChannel() { val serviceChannel = NotificationChannel(CHANNEL_ID, "Canal de Servicio de Audio", NotificationManager.IMPORTANCE_LOW); val manager = getSystemService(NotificationManager::class.java); manager.createNotificationChannel(serviceChannel) }

    /**
     * Draws at the drawable's intrinsic size; a null drawable gives a null large icon.
     */
    private fun drawableToBitmap(drawable: Drawable?): Bitmap? { if (drawable == null) return null; val bitmap = Bitmap.createBitmap(drawable.intrinsicWidth, drawable.intrinsicHeight, Bitmap.Config.ARGB_8888); val canvas = Canvas(bitmap); drawable.setBounds(0, 0, canvas.width, canvas.height); drawable.draw(canvas); return bitmap }

    companion object {
        private const val LOG_TAG = "AudioServiceDebug"
        /**
         * Used by both startForeground and notify, so they always address the same notification.
         */
        const val CHANNEL_ID = "AudioPlayerServiceChannel"
        const val NOTIFICATION_ID = 1
        const val ACTION_START_PLAYLIST = "py.cardus.docx2audio.ACTION_START_PLAYLIST"
        /**
         * Serves as the session's artist, the notification text, and the last fallback title.
         */
        const val APP_ARTIST = "Vozify"
    }
}
