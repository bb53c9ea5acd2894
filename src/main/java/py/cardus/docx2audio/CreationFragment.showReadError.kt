/*
 * Shows a long toast for a file read error, skipped when the fragment is detached.
 */
package py.cardus.docx2audio

import android.widget.Toast

fun CreationFragment.showReadError() {
    if (isAdded) {
        Toast.makeText(
            requireContext(),
            "Error grave al leer archivo.",
            Toast.LENGTH_LONG
        ).show()
    }
}
