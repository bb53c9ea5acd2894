/*
 * Shows a short toast naming the unsupported file, only while the fragment is attached.
 */
package py.cardus.docx2audio

import android.widget.Toast

fun CreationFragment.showUnsupportedFormat(fileName: String) {
    if (isAdded) {
        Toast.makeText(
            requireContext(),
            "Formato de archivo no soportado: $fileName",
            Toast.LENGTH_SHORT
        ).show()
    }
}
