package py.cardus.docx2audio

import org.apache.poi.xwpf.usermodel.XWPFTableCell

/**
 * Mapper para las celdas de una fila de tabla: limpia el texto de cada celda.
 */
internal class RowTextCellMapper(private val fragment: CreationFragment) :
    (XWPFTableCell) -> CharSequence {
    /**
     * Lets a row's cells feed map or joinToString, each cleaned by sanitizeText.
     */
    override fun invoke(cell: XWPFTableCell): CharSequence {
        return fragment.sanitizeText(cell.text)
    }
}
