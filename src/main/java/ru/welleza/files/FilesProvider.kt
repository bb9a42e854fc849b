/*
 * Serves files as read-only content URIs whose path is the file's absolute filesystem path. uriFor
 * builds such a URI, and every entry point maps it back to a File through fileOf. getType and
 * query take the name, size and MIME type from that File, and openFile hands out a read-only
 * descriptor. Insert, delete and update change nothing.
 */
package ru.welleza.files

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileNotFoundException

/** content://-доступ к файлам по абсолютному пути, только на чтение. */
class FilesProvider : ContentProvider() {

    companion object {
        const val AUTHORITY = "ru.welleza.files.provider"

        /** content:// URI для файла, путь берётся абсолютный. */
        fun uriFor(file: File): Uri {
            return Uri.Builder().scheme("content").authority(AUTHORITY).path(file.absolutePath).build()
        }
    }

    private fun fileOf(uri: Uri): File {
        // A URI with no path raises FileNotFoundException, which getType, query and openFile pass
        // on to the caller.
        val p = uri.path ?: throw FileNotFoundException(uri.toString())
        return File(p)
    }

    override fun onCreate()
        = true

    override fun getType(uri: Uri): String
        = Kind.mimeOf(fileOf(uri).name)

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?,
                       selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val f = fileOf(uri)
        // Without a projection, the cursor carries name, size and path. "mime_type" is filled only
        // when it is requested, and unknown columns get null.
        val cols = projection ?: arrayOf("_display_name", "_size", "_data")
        val c = MatrixCursor(cols, 1)
        c.addRow(cols.map { col ->
            when (col) {
                "_display_name" -> f.name
                "_size" -> f.length()
                "_data" -> f.absolutePath
                "mime_type" -> Kind.mimeOf(f.name)
                else -> null
            }
        })
        return c
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val f = fileOf(uri)
        if (!f.isFile) throw FileNotFoundException(f.path)
        // The requested mode is not consulted, so the descriptor is opened read-only in every
        // case.
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri?
        = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int
        = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?,
                        selectionArgs: Array<out String>?): Int
        = 0
}
