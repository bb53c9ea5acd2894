/*
 * Suspend wrapper that raises the monthly creation count through UsageTracker with the given
 * context.
 */
package py.cardus.docx2audio

import android.content.Context

// --- Incrementar Contador de Uso ---
internal class IncrementMonthlyCreationCount(
    private val appContext: Context
) {
    suspend operator fun invoke() {
        UsageTracker.incrementMonthlyCreationCount(appContext)
    }
}
