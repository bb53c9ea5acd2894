/*
 * Tests the screens that follow AudioPlayerService: CreationFragment's player bar and
 * LibraryFragment's list of saved audio. Sources are registered with ShadowMediaPlayer at 10 s,
 * and library entries are inserted through a MediaProvider set up under the media authority.
 * Host.provideAudioService makes binds receive the service's binder. Time moves by advancing the
 * main looper's clock, and the service's private mediaPlayer field is read by reflection.
 */
package py.cardus.docx2audio

import android.Manifest
import android.content.ContentValues
import android.content.pm.PackageManager
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.widget.TextView
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import devicehost.MediaProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PlaybackScreensTest {
    private val app get() = RuntimeEnvironment.getApplication()

    private fun playable(uri: Uri) =
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), ShadowMediaPlayer.MediaInfo(10_000, 0))

    /**
     * The button's icon is identified by the resource id its drawable came from.
     */
    private fun icon(fragment: CreationFragment) = shadowOf(fragment.binding.btnPlayPause.drawable).createdFromResId

    @Test
    fun creationPlayerFollowsAndControlsTheService() {
        Host.signIn(null)
        val (_, fragment) = Host.launchCreation()
        val uri = Uri.parse("content://media/external_primary/audio/media/7")
        playable(uri)
        val service = Host.provideAudioService()
        fragment.showPlayer(uri)
        Host.idle()
        assertEquals(service, fragment.audioPlayerService)
        // Robolectric records a started service without running it, so the playlist intent the
        // fragment sent is handed to onStartCommand here.
        service.onStartCommand(Host.startedPlaylist(), 0, 1)
        Host.waitFor("playback") { service.isPlaying() }
        assertEquals(R.drawable.ic_pause, icon(fragment))

        // At 3100 ms the label shows whole seconds, 00:03. The bar's max is the 10 000 ms
        // duration, shown as 00:10.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3_100))
        val seekBar = fragment.binding.seekBarAudio
        assertEquals(10_000, seekBar.max)
        assertEquals("00:03", fragment.binding.tvCurrentTime.text.toString())
        assertEquals("00:10", fragment.binding.tvTotalTime.text.toString())

        // Simulates a user drag: the touch starts, progress moves to 7000 from the user, and a
        // second passes. The bar and the label must stay on the dragged position rather than the
        // player's.
        val drag = shadowOf(seekBar).onSeekBarChangeListener
        drag.onStartTrackingTouch(seekBar)
        seekBar.progress = 7_000
        drag.onProgressChanged(seekBar, 7_000, true)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(7_000, seekBar.progress)
        assertEquals("00:07", fragment.binding.tvCurrentTime.text.toString())
        // The player is checked at the dragged position only after the touch ends.
        drag.onStopTrackingTouch(seekBar)
        Host.idle()
        assertEquals(7_000, ReflectionHelpers.getField<android.media.MediaPlayer>(service, "mediaPlayer").currentPosition)

        fragment.binding.btnPlayPause.performClick()
        Host.idle()
        assertFalse(service.isPlaying())
        assertEquals(R.drawable.ic_play_arrow, icon(fragment))
        // Resumed a second later, the times follow the track again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        fragment.binding.btnPlayPause.performClick()
        // The track was paused at 7000 ms, and the paused second is not counted. After resuming,
        // 2100 ms more give 9100 ms, shown as 00:09.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2_100))
        assertEquals("00:09", fragment.binding.tvCurrentTime.text.toString())
    }

    private fun openLibrary(): Pair<MainActivity, LibraryFragment> {
        Host.signIn(null)
        val (activity, _) = Host.launchCreation()
        activity.findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = R.id.libraryFragment
        Host.idle()
        val host = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        return activity to host.childFragmentManager.primaryNavigationFragment as LibraryFragment
    }

    /**
     * Adds a row to the primary external volume's audio table, and the list sorts by DATE_ADDED,
     * newest first.
     */
    private fun saved(name: String, dateAdded: Long) = app.contentResolver.insert(
        MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY),
        ContentValues().apply {
            put(MediaStore.Audio.Media.DISPLAY_NAME, name)
            put(MediaStore.Audio.Media.MIME_TYPE, "audio/wav")
            put(MediaStore.Audio.Media.DATE_ADDED, dateAdded)
        })!!

    /**
     * Rows are read from the RecyclerView's attached children, so only laid-out rows count.
     */
    private fun rows(list: RecyclerView) = (0 until list.childCount).map {
        list.getChildAt(it).findViewById<TextView>(R.id.textViewAudioName)
    }

    @Test
    fun libraryListsRefreshesPlaysAndHighlights() {
        Robolectric.setupContentProvider(MediaProvider::class.java, "media")
        // Three rows are inserted, but only the two whose names carry the AyvuDocx_ prefix are
        // expected, newest first: 200 before 100.
        saved("AyvuDocx_viejo.wav", 100)
        saved("Otra_app.wav", 300)
        saved("AyvuDocx_nuevo.wav", 200)
        // With the permission granted, the library loads without asking for it.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO)
        val service = Host.provideAudioService()
        val (activity, _) = openLibrary()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerViewAudios)
        Host.waitFor("the list") { list.adapter?.itemCount == 2 }
        assertEquals(listOf("AyvuDocx_nuevo.wav", "AyvuDocx_viejo.wav"), rows(list).map { it.text.toString() })

        saved("AyvuDocx_reciente.wav", 400)
        // The refresh listener is taken from SwipeRefreshLayout's private mListener field to
        // trigger a refresh without a swipe gesture.
        ReflectionHelpers.getField<SwipeRefreshLayout.OnRefreshListener>(
            activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout), "mListener").onRefresh()
        Host.waitFor("the refreshed list") { list.adapter?.itemCount == 3 }
        assertEquals("AyvuDocx_reciente.wav", rows(list).first().text.toString())

        // Tapping the second row sends all three listed tracks with start index 1.
        list.getChildAt(1).performClick()
        val start = Host.startedPlaylist()!!
        assertEquals(3, start.getStringArrayListExtra("EXTRA_TRACK_URIS")!!.size)
        assertEquals(1, start.getIntExtra("EXTRA_START_INDEX", -1))

        // Calls the service's track-change callback with row 1's URI, as the service would when
        // that track starts. Row 1 then gets the highlight background and turquoise text, and row
        // 0 keeps white text.
        service.onTrackChanged!!(Uri.parse(start.getStringArrayListExtra("EXTRA_TRACK_URIS")!![1]))
        Host.idle()
        val highlighted = rows(list).map { (it.parent as android.view.View).background }
        assertEquals(app.getColor(R.color.componentBackground), (highlighted[1] as ColorDrawable).color)
        assertEquals(app.getColor(R.color.turquoise), rows(list)[1].currentTextColor)
        assertEquals(app.getColor(R.color.white), rows(list)[0].currentTextColor)
    }

    @Test
    fun refusedAudioPermissionShowsItsMessage() {
        val (activity, _) = openLibrary()
        // Without the grant, opening the library asks for READ_MEDIA_AUDIO alone, and the denial
        // is fed back to the activity directly.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(Manifest.permission.READ_MEDIA_AUDIO, request.requestedPermissions.single())
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        Host.idle()
        assertEquals("Permiso denegado.", ShadowToast.getTextOfLatestToast())
    }
}
