/*
 * Records the chosen file's name and reads its text with readFile, then switches to the main
 * thread to hide the progress layout and re-enable the picker button. On success it stores the
 * text and shows the file name; on a null result it clears both.
 */
package py.cardus.docx2audio

import android.net.Uri
import android.view.View
import android.widget.Toast

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun CreationFragment.loadSelectedFile(uri: Uri) {
    originalFileName = getFileName(uri)
    val finalExtractedText = readFile(uri)

    withContext(Dispatchers.Main) {
        // Skips all UI work if the fragment was detached or its view destroyed while the file was
        // being read.
        if (isAdded && _binding != null) {
            binding.progressLayout.visibility = View.GONE
            binding.btnSelectDocx.isEnabled = true
            if (finalExtractedText != null) {
                extractedText = finalExtractedText
                Toast.makeText(
                    requireContext(),
                    "Archivo cargado. Caracteres: ${extractedText?.length ?: 0}",
                    Toast.LENGTH_LONG
                ).show()
                binding.tvFileName.text = originalFileName
                binding.tvFileName.visibility = View.VISIBLE
            } else {
                extractedText = null
                binding.tvFileName.visibility = View.GONE
            }
            updateUiForAccessStatus()
        }
    }
}
