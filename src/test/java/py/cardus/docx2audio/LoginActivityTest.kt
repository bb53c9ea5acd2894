/*
 * Tests LoginActivity's register, sign-in, empty-field and password-reset paths against Firebase
 * Auth as the test setup provides it. launch builds the activity with the launcher intent and runs
 * it through setup. submit fills both fields, clicks a view and runs the main looper's queued
 * work, so the auth coroutine can finish before the asserts.
 */
package py.cardus.docx2audio

import android.content.Intent
import android.os.Looper
import com.google.firebase.auth.ktx.auth
import com.google.firebase.ktx.Firebase
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {

    @Before
    fun signedOut() = Firebase.auth.signOut()

    private fun launch() = Robolectric.buildActivity(LoginActivity::class.java,
        Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get()

    /** The user fills both fields and taps [button]. */
    private fun LoginActivity.submit(email: String, password: String, button: Int) {
        findViewById<android.widget.EditText>(R.id.etEmail).setText(email)
        findViewById<android.widget.EditText>(R.id.etPassword).setText(password)
        tap(button)
    }

    private fun LoginActivity.tap(view: Int) {
        findViewById<android.view.View>(view).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun registerThenSignInReachesMainActivity() {
        val activity = launch()
        activity.submit("ana@example.com", "secreto1", R.id.btnRegister)
        // Registering also signs the user in, so the activity starts MainActivity and finishes.
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertTrue(activity.isFinishing)

        val signedIn = launch()
        assertEquals(MainActivity::class.java.name, shadowOf(signedIn).nextStartedActivity.component?.className)
        assertTrue(signedIn.isFinishing)

        Firebase.auth.signOut()
        val again = launch()
        again.submit("ana@example.com", "secreto1", R.id.btnLogin)
        assertEquals("ana@example.com", Firebase.auth.currentUser?.email)
        assertTrue(again.isFinishing)
    }

    @Test
    fun emptyFieldShowsItsErrorAndSignsNobodyIn() {
        val activity = launch()
        // With an empty email and a password given, only the email field gets an error and no auth
        // call happens, so nobody is signed in.
        activity.submit("", "clave", R.id.btnLogin)
        assertNotNull(activity.findViewById<TextInputLayout>(R.id.layoutEmail).error)
        assertNull(activity.findViewById<TextInputLayout>(R.id.layoutPassword).error)
        assertNull(Firebase.auth.currentUser)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun wrongPasswordFailsAndResetAnswersByAccount() {
        // The account exists but is signed out, so the next login uses a wrong password for a real
        // account.
        Firebase.auth.createUserWithEmailAndPassword("luis@example.com", "correcta")
        Firebase.auth.signOut()
        val activity = launch()
        activity.submit("luis@example.com", "otra", R.id.btnLogin)
        assertNull(Firebase.auth.currentUser)
        assertFalse(activity.isFinishing)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error al iniciar sesión"))

        // The reset reads the email left in the field by the failed login, which belongs to an
        // existing account.
        activity.tap(R.id.textViewForgotPassword)
        assertEquals("Te enviamos un correo para restablecer la contraseña.", ShadowToast.getTextOfLatestToast())
        // An unknown account makes the reset fail. The empty password does not matter, as only the
        // email is read.
        activity.submit("nadie@example.com", "", R.id.textViewForgotPassword)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("No se pudo enviar"))
    }
}
