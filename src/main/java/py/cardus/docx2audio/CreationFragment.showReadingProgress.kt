/*
 * Shows one-based page progress, so index 0 of 5 pages reads 1/5; does nothing when there is no
 * view.
 */
package py.cardus.docx2audio

import android.graphics.pdf.PdfRenderer

fun CreationFragment.showReadingProgress(pageIndex: Int, renderer: PdfRenderer) {
    _binding?.tvProgressStatus?.text = "Leyendo página ${pageIndex + 1}/${renderer.pageCount}..."
}
