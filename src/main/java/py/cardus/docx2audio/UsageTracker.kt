package py.cardus.docx2audio

import android.content.Context

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.preferencesDataStore

import java.util.Calendar

import kotlinx.coroutines.flow.first

// Un único DataStore de preferencias para toda la app (ligado al contexto de la aplicación).
internal val Context.usageDataStore: DataStore<Preferences> by preferencesDataStore(name = "usage_tracker")

/**
 * Usamos "object" en Kotlin para que sea un Singleton, es decir, una clase de la que
 * solo existe una instancia en toda la aplicación.
 */
object UsageTracker {

    // Límite estricto de creaciones de audio permitidas por mes.
    const val MONTHLY_LIMIT = 50

    // Definimos las "llaves" para guardar los datos en el almacén.
    private val CREATION_COUNT = intPreferencesKey("creation_count")
    private val LAST_MONTHLY_RESET_TIMESTAMP = longPreferencesKey("last_monthly_reset_timestamp")

    /**
     * Revisa si el usuario todavía puede crear un nuevo audio este mes.
     * La palabra clave "suspend" significa que la función realiza una operación que puede tardar,
     * como leer del almacenamiento.
     */
    suspend fun canCreateAudioThisMonth(context: Context): Boolean {
        // Even this read-only check can write, because a new month resets the counter to 0 before
        // the count is read.
        val preferences = getSanitizedPrefs(context)
        val currentCount = preferences[CREATION_COUNT] ?: 0
        // Counts 0 through 49 pass, so exactly MONTHLY_LIMIT creations are allowed per month.
        return currentCount < MONTHLY_LIMIT
    }

    /**
     * Suma +1 al contador de audios generados en el mes actual.
     */
    suspend fun incrementMonthlyCreationCount(context: Context) {
        val currentPreferences = getSanitizedPrefs(context)
        val currentCount = currentPreferences[CREATION_COUNT] ?: 0

        // Stores the count read above plus one. Any month reset has already run, so the first
        // creation of a new month stores 1.
        getDataStore(context).edit { settings ->
            settings[CREATION_COUNT] = currentCount + 1
        }
    }

    // Función pública para que otras partes de la app puedan saber el número de uso actual.
    suspend fun getCurrentUsage(context: Context): Int {
        val preferences = getSanitizedPrefs(context)
        return preferences[CREATION_COUNT] ?: 0
    }

    /**
     * Función de ayuda para obtener las preferencias. Su principal tarea es revisar si ya empezó
     * un nuevo mes y, si es así, reiniciar el contador automáticamente.
     */
    private suspend fun getSanitizedPrefs(context: Context): Preferences {
        val dataStore = getDataStore(context)
        // "first()" obtiene el estado actual de los datos.
        val currentPrefs = dataStore.data.first()
        val lastReset = currentPrefs[LAST_MONTHLY_RESET_TIMESTAMP] ?: 0L

        // Si estamos en un nuevo mes, reiniciamos el contador a 0.
        return if (isNewMonth(lastReset)) {
            // edit returns the updated Preferences, so callers see the count as 0 without a second
            // read.
            dataStore.edit { settings ->
                settings[CREATION_COUNT] = 0
                // The reset time is when the check ran, not the start of the month. Only its month
                // and year are used later.
                settings[LAST_MONTHLY_RESET_TIMESTAMP] = System.currentTimeMillis()
            }
        } else {
            currentPrefs
        }
    }

    private fun getDataStore(context: Context): DataStore<Preferences> = context.applicationContext.usageDataStore

    /**
     * Revisa si el mes actual es diferente al último mes en que se reinició el contador.
     */
    private fun isNewMonth(lastResetMillis: Long): Boolean {
        // A missing key reads as 0L, so the first call ever performs a reset and stores the
        // timestamp.
        if (lastResetMillis == 0L) return true // Si nunca se reinició, definitivamente es un nuevo mes.

        // Calendar uses the device's default time zone, so the month boundary follows local time.
        val lastResetCalendar = Calendar.getInstance().apply { timeInMillis = lastResetMillis }
        val currentCalendar = Calendar.getInstance()

        // Compara si el mes o el año son diferentes.
        return lastResetCalendar.get(Calendar.MONTH) != currentCalendar.get(Calendar.MONTH) ||
                lastResetCalendar.get(Calendar.YEAR) != currentCalendar.get(Calendar.YEAR)
    }
}
