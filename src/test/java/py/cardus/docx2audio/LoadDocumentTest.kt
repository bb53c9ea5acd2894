/*
 * Drives CreationFragment's document loading through Host's picker and provider with four inputs:
 * a text file, a Word file built in memory with Apache POI, an unsupported extension and an empty
 * file. The expected strings show the extraction rules. Tabs, newlines and repeated spaces become
 * one space within a paragraph, and symbols such as %, # and ✓ are dropped, while accented letters
 * and ¿ stay.
 */
package py.cardus.docx2audio

import android.view.View
import org.apache.poi.xwpf.usermodel.XWPFDocument
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
class LoadDocumentTest {

    @Test
    fun textDocumentLoadsAndRefreshesSaveButton() {
        Host.signIn(Host.PREMIUM)
        val (activity, fragment) = Host.launchCreation()
        // With no document loaded, the save button starts disabled.
        assertTrue(!fragment.binding.btnSaveMp3.isEnabled)
        Host.pickDocument(activity, fragment, "notas.txt", "Hola\tmundo.\n¿Qué tal? 100% ✓".toByteArray())
        // "Hola\tmundo.\n¿Qué tal? 100% ✓" keeps its letters and punctuation, loses % and ✓, and
        // ends trimmed.
        assertEquals("Hola mundo. ¿Qué tal? 100", fragment.extractedText)
        assertEquals("notas.txt", fragment.binding.tvFileName.text.toString())
        assertEquals(View.VISIBLE, fragment.binding.tvFileName.visibility)
        assertTrue(fragment.binding.btnSaveMp3.isEnabled)
    }

    @Test
    fun wordDocumentGivesParagraphsThenOneTabbedLinePerRow() {
        val bytes = ByteArrayOutputStream().also { out ->
            XWPFDocument().use { doc ->
                doc.createParagraph().createRun().setText("Informe  anual ✓")
                doc.createParagraph().createRun().setText("Precio: 50%")
                val table = doc.createTable(2, 2)
                listOf(listOf("Nombre", "Edad#"), listOf("Ana", "30")).forEachIndexed { r, cells ->
                    cells.forEachIndexed { c, text -> table.getRow(r).getCell(c).setText(text) }
                }
                doc.write(out)
            }
        }.toByteArray()
        Host.signIn(null)
        val (activity, fragment) = Host.launchCreation()
        Host.pickDocument(activity, fragment, "informe.docx", bytes)
        // Each paragraph becomes a line, and each table row follows as its cells joined by tabs,
        // with every line ending in a newline.
        assertEquals("Informe anual\nPrecio: 50\nNombre\tEdad\nAna\t30\n", fragment.extractedText)
        assertEquals("informe.docx", fragment.binding.tvFileName.text.toString())
    }

    @Test
    fun unsupportedExtensionAndEmptyDocumentGetTheirMessages() {
        Host.signIn(null)
        val (activity, fragment) = Host.launchCreation()
        Host.pickDocument(activity, fragment, "datos.csv", "a,b".toByteArray())
        assertTrue(ShadowToast.showedToast("Formato no soportado: datos.csv"))
        assertNull(fragment.extractedText)

        // Loading after the failure still leaves no text and hides the file name label.
        Host.pickDocument(activity, fragment, "vacio.txt", ByteArray(0))
        assertEquals("No se encontró texto en el documento.", ShadowToast.getTextOfLatestToast())
        assertNull(fragment.extractedText)
        assertEquals(View.GONE, fragment.binding.tvFileName.visibility)
    }
}
