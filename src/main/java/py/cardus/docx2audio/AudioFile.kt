/*
 * One audio entry: a Uri, a shown title and a mutable playing flag.
 */
package py.cardus.docx2audio

import android.net.Uri

data class AudioFile(
    val uri: Uri,
    val title: String,
    var isPlaying: Boolean = false
)
