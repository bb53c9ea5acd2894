/*
 * Hosts the app's single-activity shell. It inflates the view binding, links the toolbar and
 * bottom navigation to the navigation host, and opens a help dialog from the options menu. Other
 * code can call showTrialExpiredDialog to block the user with a non-cancelable purchase prompt,
 * whose buy button hands off to openWhatsAppForPurchase. A flag stops these prompts from stacking,
 * and onResume clears it so the prompt can appear again once the activity returns to the
 * foreground.
 */
package py.cardus.docx2audio

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Html
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupActionBarWithNavController
import androidx.navigation.ui.setupWithNavController
import py.cardus.docx2audio.databinding.ActivityMainBinding

class MainActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before any other use; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var binding: ActivityMainBinding

    /**
     * Configuración inicial de la actividad.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)

        // Configuración de NavController con bloque try-catch
        try {
            // The unchecked cast throws when the container is missing or holds another type. The
            // surrounding catch turns that into a log entry and a toast, and navigation stays
            // unwired.
            val navHostFragment = supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
            val navController = navHostFragment.navController

            // --- Define los destinos de nivel superior ---
            // El botón "Atrás" NO se mostrará aquí.
            val topLevelDestinationIds = setOf(R.id.creationFragment, R.id.libraryFragment)

            // Any destination outside the top-level set gets an Up arrow in the toolbar. When
            // NavController cannot navigate up, the fallback listener returns false, so the call
            // reports that it was not handled.
            val appBarConfiguration = AppBarConfiguration.Builder(topLevelDestinationIds)
                // Sin Drawer
                .setOpenableLayout(null)
                .setFallbackOnNavigateUpListener {
                    // false = "No manejes esto, déjalo al sistema"
                    false
                }
                .build()

            // Conectar la Toolbar (actionBar) y NavController con la config
            setupActionBarWithNavController(navController, appBarConfiguration)

            // Conectar el BottomNavigationView con el NavController
            binding.bottomNavigation.setupWithNavController(navController)

        } catch (e: Exception) {
            // The activity stays open after this failure, but the toolbar and bottom bar are not
            // connected to navigation.
            Log.e("MainActivity","Error configurando la navegación", e)
            Toast.makeText(this, "Error crítico al iniciar la app.", Toast.LENGTH_LONG).show()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Returning true makes the inflated menu visible; its help item is handled in
        // onOptionsItemSelected.
        menuInflater.inflate(R.menu.main_activity_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_help -> {
                showHelpDialog()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    // --- Método para Mostrar Ayuda ---
    private fun showHelpDialog() {
        // Skips building the dialog when the activity is going away, because showing a window on a
        // finishing or destroyed activity can fail.
        if (isFinishing || isDestroyed) return
        val helpText = getString(R.string.ayuda_mensaje_completo)
        // The help resource is parsed as HTML so that its tags show as formatting in the dialog
        // message.
        val formattedText = Html.fromHtml(helpText, Html.FROM_HTML_MODE_LEGACY)

        AlertDialog.Builder(this)
            .setTitle(R.string.titulo_ayuda)
            .setMessage(formattedText)
            .setPositiveButton("Entendido") { dialog, _ -> dialog.dismiss() }
            .show()
    }

    // --- Lógica de Prueba y Diálogo Bloqueante ---
    private var trialExpiredDialogShown = false

    override fun onResume() {
        super.onResume()
        // Clearing the flag on every resume lets a later call show the prompt again, even after it
        // was closed with the negative button, which leaves the flag set.
        trialExpiredDialogShown = false
    }

    fun showTrialExpiredDialog() {
        // Returns early when the activity is closing or a prompt is already marked as shown, so
        // repeated calls never stack dialogs.
        if (isFinishing || isDestroyed || trialExpiredDialogShown) return

        // Set before show(), so a second call that arrives while the dialog is up is ignored.
        trialExpiredDialogShown = true
        val precio = "22.000 Gs. IVA incluido"

        AlertDialog.Builder(this)
            .setTitle("Acceso Limitado")
            .setMessage("Para usar funciones premium (como guardar audios), necesitas la versión completa por $precio.")
            .setPositiveButton("Comprar (WhatsApp)") { dialog, _ ->
                openWhatsAppForPurchase(this)
                // Resetting the flag here lets the prompt show again right after the purchase
                // hand-off. After Más Tarde the flag stays set until onResume clears it.
                trialExpiredDialogShown = false
                dialog.dismiss()
            }
            .setNegativeButton("Más Tarde") { dialog, _ ->
                // Simplemente cierra el diálogo
                dialog.dismiss()
            }
            .setCancelable(false) // Forzar la elección
            .show()
    }

    // Abre WhatsApp (o el navegador) con el mensaje de compra
    fun openWhatsAppForPurchase(context: Context) {
        // The link is sent as a plain VIEW intent, so whichever handler the system resolves (the
        // messaging app or a browser) opens it.
        val urlDirecta = "https://api.whatsapp.com/send?phone=595000000000&text=Hola%2Cestoy%20interesado%20en%20comprar%20los%20servicios%20premium%20de%20AyvuDocx"

        try {
            Log.d("WhatsAppUtils", "Intentando abrir URL directa: $urlDirecta")
            val sendIntent = Intent(Intent.ACTION_VIEW, Uri.parse(urlDirecta))
            // Starting an activity from a non-activity context would need FLAG_ACTIVITY_NEW_TASK;
            // the trial dialog passes the activity itself.
            context.startActivity(sendIntent)

        } catch (e: ActivityNotFoundException) {
            // When no installed app can handle the link, the user gets a toast instead of a crash.
            Log.w("WhatsAppUtils", "No se encontró Activity para manejar el Intent: ${e.message}")
            Toast.makeText(context, "No se encontró una aplicación para abrir el enlace (ej. WhatsApp o un navegador).", Toast.LENGTH_LONG).show()
        } catch (e: Exception) {
            // Any other failure is reported with a shorter toast and logged with its stack trace.
            Toast.makeText(context, "No se pudo iniciar WhatsApp.", Toast.LENGTH_LONG).show()
            Log.e("WhatsAppUtils", "Error al intentar abrir WhatsApp", e)
        }
    }
}
