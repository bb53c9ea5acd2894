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

    private fun LoginActivity.type(email: String, password: String) {
        findViewById<android.widget.EditText>(R.id.etEmail).setText(email)
        findViewById<android.widget.EditText>(R.id.etPassword).setText(password)
    }

    @Test
    fun registerThenSignInReachesMainActivity() {
        val activity = launch()
        activity.type("ana@example.com", "secreto1")
        activity.findViewById<android.view.View>(R.id.btnRegister).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertTrue(activity.isFinishing)

        val signedIn = launch()
        assertEquals(MainActivity::class.java.name, shadowOf(signedIn).nextStartedActivity.component?.className)
        assertTrue(signedIn.isFinishing)

        Firebase.auth.signOut()
        val again = launch()
        again.type("ana@example.com", "secreto1")
        again.findViewById<android.view.View>(R.id.btnLogin).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("ana@example.com", Firebase.auth.currentUser?.email)
        assertTrue(again.isFinishing)
    }

    @Test
    fun emptyFieldShowsItsErrorAndSignsNobodyIn() {
        val activity = launch()
        activity.type("", "clave")
        activity.findViewById<android.view.View>(R.id.btnLogin).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertNotNull(activity.findViewById<TextInputLayout>(R.id.layoutEmail).error)
        assertNull(activity.findViewById<TextInputLayout>(R.id.layoutPassword).error)
        assertNull(Firebase.auth.currentUser)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun wrongPasswordFailsAndResetAnswersByAccount() {
        Firebase.auth.createUserWithEmailAndPassword("luis@example.com", "correcta")
        Firebase.auth.signOut()
        val activity = launch()
        activity.type("luis@example.com", "otra")
        activity.findViewById<android.view.View>(R.id.btnLogin).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(Firebase.auth.currentUser)
        assertFalse(activity.isFinishing)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error al iniciar sesión"))

        activity.findViewById<android.view.View>(R.id.textViewForgotPassword).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Te enviamos un correo para restablecer la contraseña.", ShadowToast.getTextOfLatestToast())
        activity.type("nadie@example.com", "")
        activity.findViewById<android.view.View>(R.id.textViewForgotPassword).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("No se pudo enviar"))
    }
}
