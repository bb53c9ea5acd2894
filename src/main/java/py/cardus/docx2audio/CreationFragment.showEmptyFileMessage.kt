/*
 * Shows a short toast saying the file seems empty, only while the fragment is attached.
 */
package py.cardus.docx2audio

import android.widget.Toast

fun CreationFragment.showEmptyFileMessage() {
    if (isAdded) {
        Toast.makeText(
            requireContext(),
            "El archivo parece estar vacío.",
            Toast.LENGTH_SHORT
        ).show()
    }
}
