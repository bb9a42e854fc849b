package ru.welleza.files

import android.content.Context
import java.util.concurrent.atomic.AtomicBoolean

/** Копирование и перемещение узлов между любыми Node; вызывать вне UI-потока. */
object Ops {

    /** name копируется сейчас: done из total байт */
    class Progress(val name: String, val done: Long, val total: Long)

    /** Копирует src (папку — целиком) внутрь dir. false: ошибка или отмена. */
    fun copy(context: Context, src: Node, dir: Node, cancel: AtomicBoolean,
             progress: (Progress) -> Unit): Boolean {
        if (cancel.get()) return false
        if (src.isDir) {
            val to = dir.createFolder(src.name) ?: return false
            // Stops at the first child that fails. A folder whose children cannot be listed (null)
            // counts as a failure.
            return src.children()?.all { copy(context, it, to, cancel, progress) } ?: false
        }
        val to = dir.createFile(src.name) ?: return false
        val ok = try {
            // A null stream throws here. The catch turns that into false, so the created target is
            // deleted below.
            src.openInput(context)!!.use { input ->
                to.openOutput(context)!!.use { output ->
                    val buf = ByteArray(64 * 1024)
                    var done = 0L
                    while (!cancel.get()) {
                        val n = input.read(buf)
                        if (n < 0) break
                        output.write(buf, 0, n)
                        done += n
                        progress(Progress(src.name, done, src.size))
                    }
                }
            }
            // A cancel seen inside the loop ends it like end of input, so it has to be checked
            // again to report failure.
            !cancel.get()
        } catch (e: Exception) {
            false
        }
        if (!ok) to.delete()
        return ok
    }

    /** Перемещает src внутрь dir: переименованием в пределах одной ФС, иначе копия и удаление. */
    fun move(context: Context, src: Node, dir: Node, cancel: AtomicBoolean,
             progress: (Progress) -> Unit): Boolean {
        if (src is FileNode && dir is FileNode && src.moveInto(dir.file)) return true
        // The source is deleted only after the whole copy has succeeded.
        return copy(context, src, dir, cancel, progress) && src.delete()
    }

    /** Размер в байтах и число файлов в узле (папке — рекурсивно). */
    fun count(node: Node): Pair<Long, Int> {
        if (!node.isDir) return node.size to 1
        var bytes = 0L
        var files = 0
        node.children()?.forEach { val (b, f) = count(it); bytes += b; files += f }
        return bytes to files
    }
}
