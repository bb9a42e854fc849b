/*
 * Implements Node over a java.io.File, reading name, size, date and listing straight from the file
 * system on each access with nothing cached. Operations that create or rename return a new
 * FileNode for the result, or null on failure, rather than throwing. shareUri picks a plain file
 * Uri or FilesProvider by API level, while readUri always gives a file Uri.
 */
package ru.welleza.files

import android.content.Context
import android.net.Uri
import android.os.Build
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream

/**
 * Узел обычной файловой системы, работает напрямую через java.io.File.
 */
class FileNode(val file: File) : Node() {

    /**
     * The root path "/" has an empty name, so the full path is shown instead.
     */
    override val name: String
        get() = file.name.ifEmpty { file.path }

    override val isDir: Boolean
        get() = file.isDirectory

    /**
     * Directories report -1 as size.
     */
    override val size: Long
        get() = if (file.isDirectory) -1L else file.length()

    override val modified: Long
        get() = file.lastModified()

    override val displayPath: String
        get() = file.absolutePath

    override val key: String
        get() = "file:" + file.absolutePath

    override fun children(): List<Node>? {
        val list = file.listFiles() ?: return null // null: нет доступа или не папка
        // Children come in the order listFiles returns them; no sorting is done here.
        return list.map { FileNode(it) }
    }

    override fun canWrite(): Boolean = file.canWrite()

    override fun delete(): Boolean {
        // Deletes children depth first and stops at the first failure, returning false with
        // whatever was already deleted staying deleted.
        fun rec(f: File): Boolean {
            if (f.isDirectory) {
                f.listFiles()?.forEach { if (!rec(it)) return false }
            }
            return f.delete()
        }
        return rec(file)
    }

    override fun createFolder(name: String): Node? {
        val dir = File(file, name)
        // An existing directory with that name is returned as a node, not treated as an error.
        if (!dir.isDirectory && !dir.mkdirs()) return null
        return FileNode(dir)
    }

    override fun createFile(name: String): Node? {
        val f = File(file, name)
        return try {
            // An existing entry with that name is returned as is, even if it is a directory;
            // exceptions from createNewFile give null.
            if (f.exists() || f.createNewFile()) FileNode(f) else null
        } catch (e: Exception) {
            null
        }
    }

    override fun rename(newName: String): Node? {
        val dst = File(file.parentFile, newName)
        // Refuses to replace an existing target, since renameTo could otherwise overwrite it.
        if (dst.exists()) return null
        return if (file.renameTo(dst)) FileNode(dst) else null
    }

    override fun openInput(context: Context): InputStream? =
        try { FileInputStream(file) } catch (e: Exception) { null }

    /**
     * FileOutputStream truncates existing contents as soon as it is opened.
     */
    override fun openOutput(context: Context): OutputStream? =
        try { FileOutputStream(file) } catch (e: Exception) { null }

    /**
     * From Android N a file Uri passed to another app throws FileUriExposedException, so a content
     * Uri from FilesProvider is used there.
     */
    override fun shareUri(context: Context): Uri =
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) Uri.fromFile(file)
        else FilesProvider.uriFor(file)

    override fun readUri(context: Context): Uri = Uri.fromFile(file)

    // потомок = путь начинается с пути предка и разделителя; без разделителя
    // /storage/emulated/0/Movie считался бы предком /storage/emulated/0/Movies
    override fun contains(other: Node): Boolean =
        other is FileNode && other.file.absolutePath.startsWith(
            file.absolutePath.trimEnd('/') + "/"
        )

    /** переименовать в пределах одной ФС (тот же том) */
    fun moveInto(dir: File): Boolean = file.renameTo(File(dir, file.name))
}
