package ru.welleza.files

import android.content.Context
import android.net.Uri
import java.io.InputStream
import java.io.OutputStream

/** Узел дерева файлов: обычный файл (FileNode) или документ SAF (DocNode). */
abstract class Node {
    abstract val name: String
    abstract val isDir: Boolean
    /** -1 для папок */
    abstract val size: Long
    abstract val modified: Long
    abstract val displayPath: String
    /** уникален среди всех узлов */
    abstract val key: String

    /**
     * Folders are FOLDER whatever their name; files get their kind from the name alone, so
     * renaming a file can change its kind.
     */
    val kind: Kind get() = if (isDir) Kind.FOLDER else Kind.of(name)

    /** null: нет доступа или не папка */
    abstract fun children(): List<Node>?
    abstract fun canWrite(): Boolean
    /**
     * Ops.copy calls this to remove a failed target file, and Ops.move calls it only after a full
     * copy.
     */
    abstract fun delete(): Boolean
    abstract fun createFolder(name: String): Node?
    abstract fun createFile(name: String): Node?
    abstract fun rename(newName: String): Node?
    abstract fun openInput(context: Context): InputStream?
    abstract fun openOutput(context: Context): OutputStream?
    /** URI для других приложений */
    abstract fun shareUri(context: Context): Uri
    /** URI для чтения внутри приложения */
    abstract fun readUri(context: Context): Uri
    /** other лежит внутри этой папки (на любой глубине) */
    abstract fun contains(other: Node): Boolean
}
