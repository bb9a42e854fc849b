/*
 * Serves one local folder as a documents provider, with each document id being the file's absolute
 * path.
 */
package stubs

import android.database.Cursor
import android.database.MatrixCursor
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract.Document
import android.provider.DocumentsProvider
import java.io.File
import java.io.FileNotFoundException

/**
 * Stand-in for the system's documents provider (SAF) under Robolectric: serves a local folder,
 * document id = absolute path. Only the calls that DocNode makes through DocumentsContract.
 */
class LocalDocumentsProvider : DocumentsProvider() {

    override fun onCreate() = true

    /**
     * No roots are listed here, while a real documents provider reports its roots.
     */
    override fun queryRoots(projection: Array<out String>?): Cursor = MatrixCursor(projection ?: arrayOf())

    override fun queryDocument(documentId: String, projection: Array<out String>?): Cursor =
        rows(projection, listOf(existing(documentId)))

    override fun queryChildDocuments(parentDocumentId: String, projection: Array<out String>?,
                                     sortOrder: String?): Cursor =
        rows(projection, existing(parentDocumentId).listFiles()!!.toList())

    override fun openDocument(documentId: String, mode: String, signal: CancellationSignal?): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(documentId), ParcelFileDescriptor.parseMode(mode))

    override fun createDocument(parentDocumentId: String, mimeType: String, displayName: String): String {
        val f = File(existing(parentDocumentId), displayName)
        val made = if (mimeType == Document.MIME_TYPE_DIR) f.mkdir() else f.createNewFile()
        if (!made) throw FileNotFoundException(f.path)
        return f.path
    }

    override fun deleteDocument(documentId: String) {
        if (!existing(documentId).deleteRecursively()) throw FileNotFoundException(documentId)
    }

    override fun renameDocument(documentId: String, displayName: String): String {
        val to = File(existing(documentId).parentFile, displayName)
        if (to.exists() || !File(documentId).renameTo(to)) throw FileNotFoundException(to.path)
        return to.path
    }

    override fun isChildDocument(parentDocumentId: String, documentId: String) =
        documentId.startsWith("$parentDocumentId/")

    private fun existing(documentId: String) =
        File(documentId).takeIf { it.exists() } ?: throw FileNotFoundException(documentId)

    private fun rows(projection: Array<out String>?, files: List<File>) =
        MatrixCursor(projection ?: arrayOf(Document.COLUMN_DOCUMENT_ID)).apply {
            // Every file gets type application/octet-stream, while the system storage provider
            // derives the type from the extension.
            for (f in files) newRow()
                .add(Document.COLUMN_DOCUMENT_ID, f.path)
                .add(Document.COLUMN_DISPLAY_NAME, f.name)
                .add(Document.COLUMN_MIME_TYPE, if (f.isDirectory) Document.MIME_TYPE_DIR else "application/octet-stream")
                .add(Document.COLUMN_SIZE, f.length())
                .add(Document.COLUMN_LAST_MODIFIED, f.lastModified())
                .add(Document.COLUMN_FLAGS, Document.FLAG_SUPPORTS_DELETE or Document.FLAG_SUPPORTS_RENAME or
                    if (f.isDirectory) Document.FLAG_DIR_SUPPORTS_CREATE else Document.FLAG_SUPPORTS_WRITE)
        }
}
