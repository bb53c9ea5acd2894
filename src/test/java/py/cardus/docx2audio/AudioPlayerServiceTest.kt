/*
 * Exercises AudioPlayerService under Robolectric through its start intent, its notification
 * actions, its audio focus callback and its player error listener. startPlaylist registers three
 * 5-second sources with ShadowMediaPlayer, starts at index 1 and waits for playback. The tests
 * then advance the main looper's clock to end tracks. The private fields currentTrackIndex,
 * mediaPlayer and mediaSession are read by reflection, so renaming them breaks these tests.
 */
package py.cardus.docx2audio

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.net.Uri
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.media.session.MediaButtonReceiver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AudioPlayerServiceTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val uris = (1..3).map { Uri.parse("content://media/external/audio/media/$it") }

    private fun startPlaylist(): AudioPlayerService {
        // MediaInfo(5_000, 0) gives each source a 5000 ms duration and no preparation delay, and
        // the sources must be registered before the service sets them.
        uris.forEach { ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, it), ShadowMediaPlayer.MediaInfo(5_000, 0)) }
        val service = Host.provideAudioService()
        // Playback starts at index 1, the track titled dos. The extra keys are string literals
        // that have to match what the service reads.
        service.onStartCommand(Intent(app, AudioPlayerService::class.java).setAction(AudioPlayerService.ACTION_START_PLAYLIST)
            .putStringArrayListExtra("EXTRA_TRACK_URIS", ArrayList(uris.map { it.toString() }))
            .putStringArrayListExtra("EXTRA_TRACK_TITLES", arrayListOf("uno", "dos", "tres"))
            .putExtra("EXTRA_START_INDEX", 1), 0, 1)
        // Playback starts asynchronously, so a single idle is not enough.
        Host.waitFor("the track to play") { service.isPlaying() }
        return service
    }

    private fun AudioPlayerService.notification(): Notification =
        shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(AudioPlayerService.NOTIFICATION_ID)

    /** The user taps one of the notification's three actions. */
    private fun AudioPlayerService.tapAction(index: Int) {
        // The shadow of the action's PendingIntent holds the broadcast it would send.
        val broadcast = shadowOf(notification().actions[index].actionIntent).savedIntent
        // MediaButtonReceiver turns the broadcast into a service start, which the shadow
        // application records instead of delivering.
        MediaButtonReceiver().onReceive(app, broadcast)
        val intent = shadowOf(app).nextStartedService
        onStartCommand(intent, 0, 2)
        // The device's media session service hands the button to the session (Robolectric's does not).
        val impl = ReflectionHelpers.getField<Any>(ReflectionHelpers.getField<Any>(this, "mediaSession"), "mImpl")
        // mImpl and mSessionFwk are private fields of the support library's session, so a library
        // change can break this reach-in.
        ReflectionHelpers.callInstanceMethod<Unit>(ReflectionHelpers.getField<MediaSession>(impl, "mSessionFwk"), "dispatchMediaButton",
            ReflectionHelpers.ClassParameter.from(MediaSessionManager.RemoteUserInfo::class.java,
                MediaSessionManager.RemoteUserInfo("com.android.systemui", 1, 1000)),
            ReflectionHelpers.ClassParameter.from(Intent::class.java, intent))
        // A second of looper time lets the session's callback and the notification update run.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    private fun AudioPlayerService.track() = ReflectionHelpers.getField<Int>(this, "currentTrackIndex")

    @Test
    fun playlistPlaysInForegroundAndAdvancesOnCompletion() {
        val changes = mutableListOf<Uri?>()
        val service = startPlaylist()
        // The listener is registered after the start, so only later track changes are recorded.
        service.onTrackChanged = { changes += it }
        assertEquals("dos", shadowOf(service).lastForegroundNotification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(1, service.track())
        // Six seconds passes the end of the 5-second track at index 1, so its completion moves
        // playback to index 2.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        Host.waitFor("the next track") { service.isPlaying() && service.track() == 2 }
        assertEquals(listOf<Uri?>(uris[2]), changes)

        // The last track ends: the screens, the session and the notification learn it stopped.
        val states = mutableListOf<Boolean>()
        service.onStateChange = { states += it }
        // Index 2 is the last track, so its end reports exactly one stop.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        assertEquals(listOf(false), states)
        val session = ReflectionHelpers.getField<MediaSessionCompat>(service, "mediaSession")
        assertEquals(PlaybackStateCompat.STATE_PAUSED, session.controller.playbackState.state)
        assertEquals(0, service.notification().flags and Notification.FLAG_ONGOING_EVENT)
    }

    @Test
    fun aLoadCancelledBySkippingReleasesItsPlayer() {
        // The list is synchronized because its size is polled while the service may still be
        // creating players.
        val players = java.util.Collections.synchronizedList(mutableListOf<MediaPlayer>())
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
        val service = startPlaylist()
        // The user skips back, and skips forward again before the first track's load, its player
        // prepared, has taken over.
        ReflectionHelpers.callInstanceMethod<Unit>(service, "playPreviousTrack")
        Host.idle()
        // Waits up to 4000 × 5 ms, that is 20 s, for the player of track 0 to exist, without
        // failing if it never does.
        repeat(4_000) { if (players.size < 2) Thread.sleep(5) }
        ReflectionHelpers.callInstanceMethod<Unit>(service, "playNextTrack")
        // Three players are expected: track 1's, the cancelled one for track 0, and a new one for
        // track 1.
        Host.waitFor("the second track") { service.isPlaying() && service.track() == 1 && players.size == 3 }
        val current = ReflectionHelpers.getField<MediaPlayer>(service, "mediaPlayer")
        // Every player except the current one must have reached END, that is, been released.
        assertEquals(listOf(ShadowMediaPlayer.State.END, ShadowMediaPlayer.State.END),
            players.filter { it !== current }.map { shadowOf(it).state })
    }

    @Test
    fun notificationActionsReachTheSession() {
        val service = startPlaylist()
        // Action 1 toggles play and pause, and its title follows the state. Actions 0 and 2 move
        // to the previous and the next track.
        assertEquals("Pausar", service.notification().actions[1].title)
        service.tapAction(1)
        assertFalse(service.isPlaying())
        assertEquals("Reproducir", service.notification().actions[1].title)
        service.tapAction(1)
        assertTrue(service.isPlaying())
        service.tapAction(0)
        Host.waitFor("the previous track") { service.isPlaying() && service.track() == 0 }
        service.tapAction(2)
        Host.waitFor("the next track") { service.isPlaying() && service.track() == 1 }
    }

    @Test
    fun focusLossPausesAndPlayerErrorStops() {
        val service = startPlaylist()
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS)
        assertFalse(service.isPlaying())
        val player = ReflectionHelpers.getField<MediaPlayer>(service, "mediaPlayer")
        // The error makes the service stop itself, which the shadow records as isStoppedBySelf.
        shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }
}
