/*
 * Decides whether the signed-in Firebase user may use premium features by reading that user's
 * Firestore document, keyed by UID. hasFullAccess grants access to premium accounts. Otherwise it
 * grants access only while the registration time plus a seven-day trial is still in the future,
 * and every missing piece or error yields false. isLoggedIn is a synchronous check against the
 * same auth instance.
 */
package py.cardus.docx2audio

import android.util.Log
import com.google.firebase.auth.ktx.auth
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import kotlinx.coroutines.tasks.await
import java.util.Date
import java.util.concurrent.TimeUnit

object TrialManager {

    // --- Constantes ---
    // Deben coincidir con los nombres en Firestore
    private const val COLLECTION_USERS = "usuarios"
    /**
     * A missing field reads as null and counts as not premium.
     */
    private const val FIELD_IS_PREMIUM = "esPremium"
    /**
     * Public so other code can use the trial length; hasFullAccess converts it to 604,800,000 ms.
     */
    const val TRIAL_DURATION_DAYS = 7L

    // --- Instancias ---
    private val auth = Firebase.auth
    /**
     * Both instances are created the first time the object is used and are shared by every call.
     */
    private val db = Firebase.firestore

    /**
     * Función SUSPEND para verificar si el usuario actual tiene acceso completo.
     */
    suspend fun hasFullAccess(): Boolean {
        // With no user there is no document to read, so access is denied without a network call.
        val currentUser = auth.currentUser
        if (currentUser == null) {

            Log.d("TrialManager", "hasFullAccess Check: No hay usuario logueado. -> false")
            return false
        }

        Log.d("TrialManager", "hasFullAccess Check: Verificando para ${currentUser.email} (UID: ${currentUser.uid})")
        try {
            // Suspends until Firestore returns the snapshot, so it must be called from a
            // coroutine; a failed read throws into the catch below.
            val document = db.collection(COLLECTION_USERS).document(currentUser.uid).get().await()

            if (!document.exists()) {
                Log.w("TrialManager", "hasFullAccess Check: Documento NO EXISTE para ${currentUser.uid}. -> false")
                return false
            }

            val isPremium = document.getBoolean(FIELD_IS_PREMIUM) ?: false
            Log.d("TrialManager", "hasFullAccess Check: esPremium = $isPremium")

            if (isPremium) {
                Log.d("TrialManager", "hasFullAccess Check: Es premium. -> true")
                return true
            }

            // Treated as epoch milliseconds to match System.currentTimeMillis; an absent field
            // reads as 0 and is refused below.
            val fechaRegistro = document.getLong("fechaRegistro") ?: 0L
            Log.d("TrialManager", "hasFullAccess Check: fechaRegistro = $fechaRegistro (${if (fechaRegistro > 0) Date(fechaRegistro) else "N/A"})")
            if (fechaRegistro == 0L) {
                Log.w("TrialManager", "hasFullAccess Check: fechaRegistro es 0 o nulo. -> false")
                return false
            }

            val currentTime = System.currentTimeMillis()
            // Example: a fechaRegistro of 1,700,000,000,000 gives a trialEndTime of
            // 1,700,604,800,000, and access lasts until the clock reaches that instant.
            val trialEndTime = fechaRegistro + TimeUnit.DAYS.toMillis(TRIAL_DURATION_DAYS)
            Log.d("TrialManager", "hasFullAccess Check: Hora Actual = $currentTime (${Date(currentTime)})")
            Log.d("TrialManager", "hasFullAccess Check: Fin Prueba Calculado = $trialEndTime (${Date(trialEndTime)})")

            // The comparison is strict, so at exactly trialEndTime the trial is already over; the
            // current time comes from the device clock.
            val isTrialActive = currentTime < trialEndTime
            Log.d("TrialManager", "hasFullAccess Check: ¿Prueba activa? (currentTime < trialEndTime) -> $isTrialActive")

            return isTrialActive

        } catch (e: Exception) {
            // Any failure, including a failed network read, denies access rather than granting it.
            Log.e("TrialManager", "hasFullAccess Check: EXCEPCIÓN al verificar estado para ${currentUser.email}. -> false", e)
            return false
        }
    }

    /**
     * Función simple (no suspend) para verificar si el usuario ha iniciado sesión actualmente.
     * Verifica si auth.currentUser no es nulo.
     */
    fun isLoggedIn(): Boolean {
        // Reads only the cached auth state, so it does not confirm that a user document exists or
        // that access is granted.
        return auth.currentUser != null
    }

}
