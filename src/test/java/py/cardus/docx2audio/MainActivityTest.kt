/*
 * Tests MainActivity's shell: the bottom bar moving between the creation and library destinations,
 * the help menu dialog and logout from the library screen. launchSignedIn registers a fresh user
 * with no access document before building the activity. navController reads the controller of the
 * NavHostFragment that holds the destinations.
 */
package py.cardus.docx2audio

import android.content.Intent
import android.os.Looper
import android.util.TypedValue
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.navigation.fragment.NavHostFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.auth.ktx.auth
import com.google.firebase.ktx.Firebase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private fun launchSignedIn(): MainActivity {
        Host.signIn(null)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun MainActivity.navController() =
        (supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).navController

    @Test
    fun bottomBarSwitchesScreensWithoutUpArrow() {
        val activity = launchSignedIn()
        assertEquals(R.id.creationFragment, activity.navController().currentDestination?.id)
        // Setting selectedItemId acts like a tap on the item, and the idle lets the navigation
        // transaction run.
        activity.findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = R.id.libraryFragment
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(R.id.libraryFragment, activity.navController().currentDestination?.id)
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!
            .childFragmentManager.primaryNavigationFragment is LibraryFragment)
        // Both destinations are top-level, so the up-arrow bit must be clear.
        assertEquals(0, activity.supportActionBar!!.displayOptions and ActionBar.DISPLAY_HOME_AS_UP)
        activity.findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = R.id.creationFragment
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(R.id.creationFragment, activity.navController().currentDestination?.id)
    }

    @Test
    fun helpItemOpensHelpDialog() {
        val activity = launchSignedIn()
        // clickMenuItem returns true only when the activity handles the item.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_help))
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        assertTrue(dialog.isShowing)
        // alertTitle is AppCompat's id for the dialog's title view.
        val title = dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!
        assertEquals(activity.getString(R.string.titulo_ayuda), title.text.toString())
        // The text must stand out from the dialog's background (the screens' white text once sat on white).
        val background = TypedValue().also { dialog.context.theme.resolveAttribute(android.R.attr.colorBackground, it, true) }.data
        assertNotEquals(background, title.currentTextColor)
        // The help text refers to the library screen by its label.
        assertTrue(dialog.findViewById<TextView>(android.R.id.message)!!.text.contains("Mi Biblioteca"))
        // The positive button dismisses the dialog.
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun libraryLogoutReturnsToLoginWithClearedTask() {
        val activity = launchSignedIn()
        activity.findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = R.id.libraryFragment
        shadowOf(Looper.getMainLooper()).idle()
        activity.findViewById<android.view.View>(R.id.btnLogout).performClick()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component?.className)
        // Together, both flags start LoginActivity in a fresh task and drop the current task's
        // activities, so Back cannot reach MainActivity.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK,
            next.flags and (Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        // Logout signs out of Firebase and finishes the activity.
        assertNull(Firebase.auth.currentUser)
        assertTrue(activity.isFinishing)
    }
}
