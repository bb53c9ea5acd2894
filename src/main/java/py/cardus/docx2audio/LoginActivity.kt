/*
 * Lets a user sign in or register with Firebase email and password, or ask for a reset email, and
 * then hands over to MainActivity and finishes. When TrialManager.isLoggedIn() returns true,
 * onCreate leaves at once without inflating the form. Both buttons go through readCredentials and
 * then runAuthTask, which disables them and awaits the Firebase task in lifecycleScope. On failure
 * it re-enables them and shows the error in a toast.
 */
package py.cardus.docx2audio

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.firebase.auth.ktx.auth
import com.google.firebase.ktx.Firebase
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import py.cardus.docx2audio.databinding.ActivityLoginBinding

class LoginActivity : AppCompatActivity() {

    /**
     * Set only when the form is shown, and every later use comes from the listeners registered
     * after it.
     */
    private lateinit var binding: ActivityLoginBinding
    private val auth = Firebase.auth

    /**
     * Pantalla de inicio: si ya hay sesión abierta pasa directo a MainActivity.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (TrialManager.isLoggedIn()) {
            openMainActivity()
            return
        }
        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.btnLogin.setOnClickListener {
            readCredentials()?.let { (email, password) ->
                runAuthTask("Error al iniciar sesión") { auth.signInWithEmailAndPassword(email, password).await() }
            }
        }
        binding.btnRegister.setOnClickListener {
            readCredentials()?.let { (email, password) ->
                // Crear la cuenta también inicia la sesión.
                runAuthTask("Error al registrarse") { auth.createUserWithEmailAndPassword(email, password).await() }
            }
        }
        binding.textViewForgotPassword.setOnClickListener { sendPasswordReset() }
    }

    /**
     * Devuelve correo y contraseña, o null si falta alguno (con el error en su campo).
     */
    private fun readCredentials(): Pair<String, String>? {
        // Surrounding spaces are dropped from the email only, so spaces in a password count.
        val email = binding.etEmail.text?.toString()?.trim().orEmpty()
        val password = binding.etPassword.text?.toString().orEmpty()
        // Both errors are set or cleared on each call, so a field filled since the last attempt
        // loses its old message.
        binding.layoutEmail.error = if (email.isEmpty()) "Ingresa tu correo." else null
        binding.layoutPassword.error = if (password.isEmpty()) "Ingresa tu contraseña." else null
        return if (email.isEmpty() || password.isEmpty()) null else email to password
    }

    private fun runAuthTask(errorTitle: String, action: suspend () -> Unit) {
        setLoading(true)
        // The coroutine is bound to the activity's lifecycle, and await suspends without blocking
        // the main thread.
        lifecycleScope.launch {
            try {
                action()
                openMainActivity()
            } catch (e: Exception) {
                Log.w("LoginActivity", errorTitle, e)
                // Loading is undone only on failure, because on success the activity finishes.
                setLoading(false)
                Toast.makeText(this@LoginActivity, "$errorTitle: ${e.message}", Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun sendPasswordReset() {
        val email = binding.etEmail.text?.toString()?.trim().orEmpty()
        if (email.isEmpty()) {
            binding.layoutEmail.error = "Ingresa tu correo para recuperar la contraseña."
            return
        }
        binding.layoutEmail.error = null
        setLoading(true)
        lifecycleScope.launch {
            // The try expression yields the toast text for either outcome, so loading is cleared
            // in both cases.
            val message = try {
                auth.sendPasswordResetEmail(email).await()
                "Te enviamos un correo para restablecer la contraseña."
            } catch (e: Exception) {
                "No se pudo enviar el correo: ${e.message}"
            }
            setLoading(false)
            Toast.makeText(this@LoginActivity, message, Toast.LENGTH_LONG).show()
        }
    }

    private fun setLoading(loading: Boolean) {
        binding.progressBarLogin.visibility = if (loading) View.VISIBLE else View.GONE
        binding.btnLogin.isEnabled = !loading
        binding.btnRegister.isEnabled = !loading
    }

    private fun openMainActivity() {
        startActivity(Intent(this, MainActivity::class.java))
        // finish drops this screen, so Back from MainActivity does not return to it.
        finish()
    }
}
