/*
 * Builds the list of storage locations to offer for browsing: primary shared storage, mounted
 * non-primary volumes reported by StorageManager, directories found directly under /storage (and
 * some /mnt paths when full access is granted), and finally the folder trees saved in prefs.trees.
 * The file-based sources go through addVolume, which shares a set of canonical paths across the
 * whole call, so the first source to reach a directory fixes its title and icon. SAF trees skip
 * that set and are appended at the end as DocNode roots.
 */
package ru.welleza.files

import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.os.storage.StorageManager
import android.os.storage.StorageVolume
import java.io.File

/**
 * Список томов: внутреннее хранилище, съёмные тома из StorageManager, каталоги в /storage
 * (и /mnt при полном доступе), а также папки, выбранные пользователем через SAF.
 */
object Volumes {

    /**
     * Order matters: a card reported by StorageManager and found again under /storage is added
     * once, keeping the StorageManager title rather than the generic one built from the folder
     * name.
     */
    fun list(context: Context, prefs: Prefs): List<Volume> {
        val out = mutableListOf<Volume>()
        val seen = HashSet<String>()

        // Основное внутреннее хранилище
        val internal = Environment.getExternalStorageDirectory()
        val internalTitle = context.getString(R.string.volume_internal)
        addVolume(seen, context, out, internal, internalTitle, removable = false)

        // Съёмные тома через StorageManager (если он их вернёт)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                val sm = context.getSystemService(Context.STORAGE_SERVICE) as StorageManager
                for (v in sm.storageVolumes) {
                    // The primary volume is the same storage already added as the internal entry
                    // above.
                    if (v.isPrimary) continue
                    if (v.state != Environment.MEDIA_MOUNTED && v.state != Environment.MEDIA_MOUNTED_READ_ONLY) continue
                    val dir = directoryOf(v) ?: continue
                    addVolume(seen, context, out, dir, titleOf(context, v), removable = true)
                }
            } catch (_: Exception) {
            }
        }

        // Прямой обход /storage. Каталоги в /mnt просматриваем только
        // при полном доступе ко всем файлам.
        val probe = if (Access.hasFullAccess(context) &&
            (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || Environment.isExternalStorageManager())) {
            listOf("/storage", "/mnt/media_rw", "/mnt/usb_storage", "/mnt/usb")
        } else {
            listOf("/storage")
        }
        for (root in probe) {
            // listFiles returns null when the directory cannot be read, and that root is then
            // skipped.
            val kids = try { File(root).listFiles() } catch (_: Exception) { null } ?: continue
            for (k in kids) {
                val name = k.name
                // служебные/эмулированные точки монтирования — не показываем
                if (name == "emulated" || name == "self" || name == "enc_emulated" || name == "knox-emulated") continue
                if (k.isDirectory) {
                    // Every remaining directory gets the USB title plus its folder name, unless an
                    // earlier step already added the same canonical path.
                    addVolume(seen, context, out, k, context.getString(R.string.volume_usb) + " " + name, removable = true)
                }
            }
        }

        // Тома, добавленные через SAF (выбор папки пользователем)
        for (u in prefs.trees) {
            // Entries that fail to parse are skipped without being removed from prefs.
            val uri = try { Uri.parse(u) } catch (_: Exception) { continue }
            val node = DocNode.root(context, uri)
            // Tree entries are always marked readable and keep their URI, with the title taken
            // from the document root's name.
            out.add(Volume(
                title = node.name,
                about = context.getString(R.string.volume_tree),
                iconRes = R.drawable.ic_folder,
                node = node,
                readable = true,
                treeUri = uri
            ))
        }
        return out
    }

    /**
     * Falls back to the absolute path when resolving the canonical path throws.
     */
    private fun canon(f: File): String = try { f.canonicalPath } catch (_: Exception) { f.absolutePath }

    private fun addVolume(
        seen: MutableSet<String>, context: Context, out: MutableList<Volume>,
        dir: File, title: String, removable: Boolean
    ) {
        // The path is recorded before the existence check, so a missing directory also blocks
        // later candidates that resolve to the same path.
        if (!seen.add(canon(dir))) return
        if (!dir.exists()) return
        val readable = try { dir.listFiles() != null } catch (_: Exception) { false }
        val space = space(dir)
        // Subtitle priority: the unreadable text first, then free and total space, and the plain
        // path only when StatFs fails.
        val sub = if (!readable) {
            context.getString(R.string.volume_unreadable)
        } else if (space != null) {
            context.getString(R.string.volume_space, Fmt.size(space.first), Fmt.size(space.second))
        } else {
            dir.absolutePath
        }
        out.add(Volume(
            title = title,
            about = sub,
            iconRes = if (removable) R.drawable.ic_usb else R.drawable.ic_internal,
            node = FileNode(dir),
            readable = readable
        ))
    }

    /**
     * The pair is (available bytes, total bytes), or null if StatFs throws for this path.
     */
    fun space(dir: File): Pair<Long, Long>? = try {
        val s = StatFs(dir.absolutePath)
        Pair(s.availableBytes, s.totalBytes)
    } catch (_: Exception) {
        null
    }

    private fun directoryOf(v: StorageVolume): File? {
        // Before R there is no public directory getter, so the hidden getPath method is called by
        // reflection, and any failure yields null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) return v.directory
        return try {
            val m = StorageVolume::class.java.getMethod("getPath")
            (m.invoke(v) as? String)?.let { File(it) }
        } catch (_: Exception) {
            null
        }
    }

    private fun titleOf(context: Context, v: StorageVolume): String {
        val desc = try { v.getDescription(context) } catch (_: Exception) { null }
        val base = if (v.isRemovable) context.getString(R.string.volume_usb) else context.getString(R.string.volume_sd)
        // For a removable volume described as "X", the result is the USB title, then " · ", then
        // "X"; a blank description leaves just the base title.
        return if (desc.isNullOrBlank()) base else "$base · $desc"
    }
}
