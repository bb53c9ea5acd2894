/*
 * Stand-in for the device's media store (the "media" content provider), for the host only:
 * Robolectric's own media provider refuses the MIME type "audio/wav" that devices accept.
 * Tests and the start example register it with Robolectric.setupContentProvider(..., "media").
 * Audio rows live in SQLite, their bytes in real files; the "external" and "external_primary"
 * volumes are one collection, and pending rows stay out of collection queries, as on a device.
 */
package devicehost

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File

class MediaProvider : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL(
            "CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, _display_name TEXT, mime_type TEXT, " +
                "artist TEXT, relative_path TEXT, _data TEXT, date_added INTEGER, date_modified INTEGER, " +
                "is_pending INTEGER NOT NULL DEFAULT 0)"
        )
        return true
    }

    /** content://media/<volume>/audio/media/<id>: the row id, or null for the collection. */
    private fun rowId(uri: Uri): String? = uri.pathSegments.getOrNull(3)

    private fun where(uri: Uri, selection: String?, args: Array<String>?): Pair<String?, Array<String>> {
        val own = rowId(uri)?.let { "_id = ?" to arrayOf(it) } ?: ("is_pending = 0" to emptyArray<String>())
        val clause = listOfNotNull(selection?.let { "($it)" }, own.first).joinToString(" AND ")
        return clause to ((args ?: emptyArray()) + own.second)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val mime = values?.getAsString(MediaStore.MediaColumns.MIME_TYPE)
        require(mime == null || mime.startsWith("audio/")) { "Unsupported MIME type $mime" }
        val id = db.insertOrThrow("audio", null, values)
        val name = values?.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) ?: "audio"
        val file = File(File(context!!.filesDir, "media/$id"), name)
        db.execSQL("UPDATE audio SET _data = ? WHERE _id = ? AND _data IS NULL", arrayOf(file.path, id))
        return ContentUris.withAppendedId(uri, id)
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        val (clause, args) = where(uri, selection, selectionArgs)
        return db.query("audio", projection, clause, args, null, null, sortOrder)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        val (clause, args) = where(uri, selection, selectionArgs)
        return db.update("audio", values, clause, args)
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        rowId(uri)?.let { id -> dataFile(id)?.delete() }
        val (clause, args) = where(uri, selection, selectionArgs)
        return db.delete("audio", clause, args)
    }

    override fun getType(uri: Uri): String? = rowId(uri)?.let { id ->
        db.rawQuery("SELECT mime_type FROM audio WHERE _id = ?", arrayOf(id)).use { if (it.moveToFirst()) it.getString(0) else null }
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val file = rowId(uri)?.let { dataFile(it) } ?: throw java.io.FileNotFoundException(uri.toString())
        file.parentFile?.mkdirs()
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
    }

    private fun dataFile(id: String): File? =
        db.rawQuery("SELECT _data FROM audio WHERE _id = ?", arrayOf(id)).use { if (it.moveToFirst()) File(it.getString(0)) else null }
}
