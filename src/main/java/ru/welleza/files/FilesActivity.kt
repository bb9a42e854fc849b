package ru.welleza.files

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.GridView
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.StringRes
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import kotlin.jvm.internal.Ref

/**
 * Главный экран: список томов, затем папки выбранного тома. OK открывает, долгий OK или MENU —
 * меню пункта и папки.
 */
class FilesActivity : Activity() {

    /** Открытая папка и том, на котором она лежит. */
    data class Frame(val volume: Volume, val node: Node)

    /** Буфер: узлы, папка, откуда они взяты, и копировать или перемещать. */
    class Clip(val nodes: List<Node>, val from: Node, val move: Boolean)

    /** Строка списка и что делает OK на ней. */
    class Row(val title: String, val about: String, val icon: Int, val node: Node? = null,
              val volume: Volume? = null, val right: String = "", val open: () -> Unit)

    companion object {
        private const val PICK_TREE = 2
    }

    private lateinit var prefs: Prefs
    private lateinit var dragonTheme: DragonTheme
    private lateinit var titleView: TextView
    private lateinit var pathView: TextView
    private lateinit var summaryView: TextView
    private lateinit var emptyView: TextView
    internal lateinit var list: ListView
    internal lateinit var grid: GridView
    private val adapter = RowsAdapter()
    private val stack = ArrayList<Frame>()
    internal val rows = ArrayList<Row>()
    private var clip: Clip? = null
    private var selecting = false
    private val marked = LinkedHashSet<String>()
    private val thumbs = HashMap<String, Bitmap?>()
    private var thumbsOff = false

    override fun onCreate(savedInstanceState: Bundle?) {
        DragonTheme.apply(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_files)
        prefs = Prefs(this)
        dragonTheme = DragonTheme.current(this)
        titleView = findViewById(R.id.title)
        pathView = findViewById(R.id.path)
        summaryView = findViewById(R.id.summary)
        emptyView = findViewById(R.id.empty)
        list = findViewById(R.id.list)
        grid = findViewById(R.id.grid)
        for (v in listOf<AbsListView>(list, grid)) {
            v.adapter = adapter
            v.setOnItemClickListener { _, _, pos, _ -> click(pos) }
            v.setOnItemLongClickListener { _, _, pos, _ -> menu(rows.getOrNull(pos)); true }
        }
        restore()
    }

    override fun onResume() {
        super.onResume()
        if (current() == null) load()
    }

    /** Открывает последнюю папку, если её всё ещё держит один из томов. */
    private fun restore() {
        val last = prefs.lastPath
        val volume = Volumes.list(this, prefs).filter { v ->
            v.rootPath.let { it != null && last != null && (last == it || last.startsWith("$it/")) }
        }.maxByOrNull { it.rootPath!!.length }
        if (volume != null && last != null) {
            var file = File(volume.rootPath!!)
            stack.add(Frame(volume, volume.node))
            for (part in last.substring(file.path.length).split('/').filter { it.isNotEmpty() }) {
                file = File(file, part)
                if (!file.isDirectory) break
                stack.add(Frame(volume, FileNode(file)))
            }
        }
        load()
    }

    fun current(): Frame? = stack.lastOrNull()

    fun enter(node: Node, volume: Volume) {
        stack.add(Frame(volume, node))
        select(false)
    }

    private fun up() {
        stack.removeAt(stack.lastIndex)
        select(false)
    }

    @Suppress("OVERRIDE_DEPRECATION", "DEPRECATION")
    override fun onBackPressed() {
        if (stack.isEmpty()) super.onBackPressed() else up()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode != KeyEvent.KEYCODE_MENU) return super.onKeyDown(keyCode, event)
        menu(rows.getOrNull((if (grid.visibility == View.VISIBLE) grid else list).selectedItemPosition))
        return true
    }

    private fun load() {
        rows.clear()
        thumbs.clear()
        val frame = current()
        prefs.lastPath = frame?.node?.displayPath
        if (frame == null) loadVolumes() else loadFolder(frame)
        summary()
        val tiles = frame != null && prefs.view == ViewMode.THUMBS
        list.visibility = if (tiles) View.GONE else View.VISIBLE
        grid.visibility = if (tiles) View.VISIBLE else View.GONE
        grid.numColumns = prefs.size.columns
        adapter.notifyDataSetChanged()
        (if (tiles) grid else list).requestFocus()
    }

    private fun loadVolumes() {
        titleView.setText(R.string.title_volumes)
        pathView.text = ""
        val volumes = Volumes.list(this, prefs)
        for (v in volumes) rows.add(Row(v.title, v.about, v.iconRes, v.node, v) { enter(v.node, v) })
        empty(if (volumes.isEmpty()) R.string.volume_none else 0)
        if (!Access.hasFullAccess(this)) {
            rows.add(Row(getString(R.string.volume_grant_title), getString(R.string.volume_grant_about),
                R.drawable.ic_key) { grant() })
        }
        rows.add(Row(getString(R.string.volume_pick_tree), getString(R.string.volume_pick_tree_about),
            R.drawable.ic_folder) { start(Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), R.string.access_tree_missing, PICK_TREE) })
    }

    private fun loadFolder(frame: Frame) {
        titleView.text = frame.node.name
        pathView.text = frame.node.displayPath
        rows.add(Row(getString(R.string.row_up), "", R.drawable.ic_up) { up() })
        val kids = frame.node.children()
        val shown = visible(kids.orEmpty())
        for (n in shown) {
            rows.add(Row(n.name, if (n.isDir) getString(R.string.kind_folder) else Fmt.size(n.size),
                n.kind.iconRes, n, frame.volume, Fmt.date(n.modified), ItemOpenAction(n, this)))
        }
        empty(when {
            kids == null -> R.string.folder_unreadable
            shown.isEmpty() -> R.string.folder_empty
            else -> 0
        })
    }

    /** Узлы папки так, как их показывает список: без скрытых, через фильтр, по сортировке. */
    private fun visible(nodes: List<Node>): List<Node> =
        nodes.filter { (prefs.showHidden || !it.name.startsWith(".")) && prefs.filter.passes(it) }
            .sortedWith(prefs.sort.comparator())

    private fun empty(@StringRes res: Int) {
        emptyView.text = if (res == 0) "" else getString(res)
        emptyView.visibility = if (res == 0) View.GONE else View.VISIBLE
    }

    private fun summary() {
        summaryView.text = when {
            current() == null -> ""
            selecting -> getString(R.string.selected_count, marked.size)
            else -> getString(R.string.summary_items, rows.size - 1)
        }
    }

    private fun click(pos: Int) {
        val row = rows.getOrNull(pos) ?: return
        val node = row.node
        if (selecting && node != null) {
            if (!marked.remove(node.key)) marked.add(node.key)
            summary()
            adapter.notifyDataSetChanged()
        } else {
            row.open()
        }
    }

    private fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()

    private fun start(intent: Intent, @StringRes fail: Int, request: Int = -1) = try {
        startActivityForResult(intent, request)
    } catch (e: ActivityNotFoundException) {
        toast(getString(fail))
    }

    private fun dialog(title: CharSequence) = DragonDialog(this, dragonTheme).title(title)

    /** Одно меню на всё: действия пункта row (если есть) и открытой папки. */
    private fun menu(row: Row?) {
        val items = ArrayList<DragonDialog.Item>()
        fun add(@StringRes res: Int, about: String? = null, action: () -> Unit) =
            items.add(DragonDialog.Item(getString(res), about, action = action))
        val frame = current()
        val node = row?.node
        if (frame == null) {
            row?.volume?.treeUri?.let { uri -> add(R.string.volume_forget_tree) { forgetTree(uri) } }
        } else {
            if (node != null && !selecting) {
                add(R.string.action_open, action = ItemOpenAction(node, this))
                if (!node.isDir) add(R.string.open_with) { openWith(node) }
                add(R.string.action_rename) { askRename(node) }
                add(R.string.action_info) { info(node) }
            }
            val targets = if (selecting) rows.mapNotNull { it.node }.filter { it.key in marked }
                else listOfNotNull(node)
            if (targets.isNotEmpty()) {
                add(if (selecting) R.string.action_copy_selected else R.string.action_copy) {
                    putClip(Clip(targets, frame.node, false))
                }
                add(if (selecting) R.string.action_move_selected else R.string.action_move) {
                    putClip(Clip(targets, frame.node, true))
                }
                add(if (selecting) R.string.action_delete_selected else R.string.action_delete) {
                    askDelete(targets)
                }
            }
            add(R.string.action_new_folder) {
                val dlg = dialog(getString(R.string.new_folder_title)).input("")
                dlg.positive(getString(android.R.string.ok)) { NewFolderHandler(this, frame)(dlg.text()) }
                    .negative(getString(R.string.cancel)).show()
            }
            clip?.let { c -> add(R.string.action_paste, c.nodes.joinToString(", ") { it.name }) { paste(c, frame) } }
            if (selecting) {
                add(R.string.action_select_all) {
                    rows.mapNotNullTo(marked) { it.node?.key }
                    summary()
                    adapter.notifyDataSetChanged()
                }
                add(R.string.action_select_done) { select(false) }
            } else {
                add(R.string.action_select) { select(true) }
            }
            add(R.string.action_sort, getString(prefs.sort.nameRes)) { prefs.sort = prefs.sort.next(); load() }
            add(R.string.action_filter, getString(prefs.filter.nameRes)) { prefs.filter = prefs.filter.next(); load() }
            add(if (prefs.showHidden) R.string.action_hidden_hide else R.string.action_hidden_show) {
                prefs.showHidden = !prefs.showHidden
                load()
            }
            add(R.string.action_view, getString(prefs.view.nameRes)) { prefs.view = prefs.view.next(); load() }
            add(R.string.action_size, getString(prefs.size.nameRes)) { prefs.size = prefs.size.next(); load() }
        }
        add(R.string.action_theme, dragonTheme.title) { themes() }
        dialog(row?.title ?: titleView.text).items(items).show()
    }

    private fun select(on: Boolean) {
        selecting = on
        marked.clear()
        load()
    }

    // ---- открытие ----

    fun open(node: Node) {
        when (node.kind) {
            Kind.IMAGE -> openImages(node)
            Kind.VIDEO -> play(node)
            Kind.APK -> install(node)
            else -> view(node, Kind.mimeOf(node.name), false)
        }
    }

    /** Встроенный просмотр: картинки папки по порядку списка, начиная с node. */
    fun openImages(node: Node) {
        val images = visible(current()?.node?.children().orEmpty()).filter { it.kind == Kind.IMAGE }
            .let { list -> if (list.any { it.key == node.key }) list else listOf(node) }
        startActivity(Intent(this, ImageActivity::class.java)
            .putExtra(ImageActivity.EXTRA_URIS, images.map { it.readUri(this).toString() }.toTypedArray())
            .putExtra(ImageActivity.EXTRA_INDEX, images.indexOfFirst { it.key == node.key }))
    }

    /** ACTION_VIEW другому приложению; chooser — через системный выбор приложения. */
    fun view(node: Node, mime: String, chooser: Boolean, extras: Intent.() -> Unit = {}) {
        val intent = Intent(Intent.ACTION_VIEW).setDataAndType(node.shareUri(this), mime)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION).apply(extras)
        start(if (chooser) Intent.createChooser(intent, getString(R.string.open_with)) else intent, R.string.open_no_app)
    }

    private fun openWith(node: Node) {
        val items = listOf(R.string.open_as_video to "video/*", R.string.open_as_audio to "audio/*",
            R.string.open_as_image to "image/*", R.string.open_as_text to "text/plain", R.string.open_other to "*/*")
            .map { (res, mime) -> DragonDialog.Item(getString(res), action = OpenWithAction(mime, this, node)) }
        dialog(getString(R.string.open_with)).items(items).show()
    }

    /** Видео уходит плееру вместе с плейлистом папки и субтитрами к нему. */
    private fun play(node: Node) {
        val siblings = visible(current()?.node?.children().orEmpty())
        val (videos, index) = Playlist.of(node, siblings)
        val uris = videos.map { it.shareUri(this) }
        val subs = Playlist.subtitlesFor(node, siblings).map { it.shareUri(this) }
        view(node, "video/*", false) {
            putExtra("video_list", uris.toTypedArray<Parcelable>())
            putExtra("playlist", uris.joinToString("\n", transform = PlaylistUriName))
            putExtra("playlist_index", index)
            putExtra("subs", subs.toTypedArray<Parcelable>())
            clipData = ClipData.newRawUri(null, uris[0]).apply { (uris.drop(1) + subs).forEach { addItem(ClipData.Item(it)) } }
        }
    }

    private fun install(node: Node) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || packageManager.canRequestPackageInstalls()) {
            return view(node, Kind.APK.mime, false)
        }
        dialog(getString(R.string.install_title)).message(getString(R.string.install_explain))
            .positive(getString(R.string.install_master)) {
                start(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:$packageName")),
                    R.string.open_no_app)
            }
            .negative(getString(R.string.cancel), InstallApkEmptyAction).show()
    }

    // ---- изменения ----

    private fun askRename(node: Node) {
        val dlg = dialog(getString(R.string.rename_title)).input(node.name)
        dlg.positive(getString(android.R.string.ok)) { ItemRenameHandler(this, node)(dlg.text()) }
            .negative(getString(R.string.cancel)).show()
    }

    fun rename(node: Node, name: String) = when {
        name.isBlank() -> toast(getString(R.string.name_empty))
        node.rename(name.trim()) == null -> toast(getString(R.string.rename_failed))
        else -> load()
    }

    fun newFolder(frame: Frame, name: String) = when {
        name.isBlank() -> toast(getString(R.string.name_empty))
        frame.node.createFolder(name.trim()) == null -> toast(getString(R.string.new_folder_failed))
        else -> load()
    }

    private fun askDelete(nodes: List<Node>) {
        val names = nodes.joinToString("\n", transform = AskDeleteNodeName)
        val message = when {
            nodes.size > 1 -> getString(R.string.delete_ask_many, nodes.size, names)
            nodes[0].isDir -> getString(R.string.delete_ask_folder, names)
            else -> getString(R.string.delete_ask, names)
        }
        dialog(getString(R.string.action_delete)).message(message)
            .positive(getString(R.string.delete_yes)) { delete(nodes) }
            .negative(getString(R.string.cancel)).safe().show()
    }

    private fun delete(nodes: List<Node>) {
        val wait = dialog(getString(R.string.action_delete))
            .message(nodes.joinToString("\n", transform = WaitNodeName)).locked()
        wait.show()
        thread {
            val ok = nodes.all { it.delete() }
            runOnUiThread {
                wait.dismiss()
                toast(getString(if (ok) R.string.delete_done else R.string.delete_failed))
                select(false)
            }
        }
    }

    private fun putClip(c: Clip) {
        clip = c
        toast(if (c.nodes.size > 1) getString(R.string.clip_many, c.nodes.size)
            else getString(if (c.move) R.string.clip_moved else R.string.clip_copied, c.nodes[0].name))
        if (selecting) select(false)
    }

    private fun paste(c: Clip, frame: Frame) {
        val dir = frame.node
        val names = dir.children().orEmpty().map { it.name }.toSet()
        val error = when {
            c.from.key == dir.key -> R.string.clip_same_folder
            c.nodes.any { it.key == dir.key || it.contains(dir) } -> R.string.clip_into_itself
            !dir.canWrite() -> R.string.op_readonly
            c.nodes.any { it.name in names } -> R.string.op_exists
            dir is FileNode && (Volumes.space(dir.file)?.first ?: Long.MAX_VALUE) <
                c.nodes.sumOf { Ops.count(it).first } -> R.string.op_no_space
            else -> 0
        }
        if (error != 0) return toast(getString(error))
        val cancel = AtomicBoolean()
        val progress = dialog(getString(if (c.move) R.string.op_moving else R.string.op_copying))
            .message(c.nodes[0].name).negative(getString(R.string.action_paste_cancel)) { cancel.set(true) }.locked()
        progress.show()
        val lastShown = Ref.LongRef()
        thread {
            val ok = c.nodes.withIndex().all { (i, n) ->
                val handler = PasteProgressHandler(lastShown, c, this, i, progress)
                if (c.move) Ops.move(this, n, dir, cancel, handler) else Ops.copy(this, n, dir, cancel, handler)
            }
            runOnUiThread {
                progress.dismiss()
                if (ok && c.move) clip = null
                if (!cancel.get()) toast(getString(if (ok) R.string.op_done else R.string.op_failed))
                load()
            }
        }
    }

    private fun info(node: Node) {
        fun text(size: String) = listOf(getString(R.string.info_name, node.name),
            getString(R.string.info_path, node.displayPath), getString(R.string.info_size, size),
            getString(R.string.info_date, Fmt.date(node.modified)),
            getString(R.string.info_type, getString(node.kind.nameRes))).joinToString("\n")
        val dlg = dialog(getString(R.string.action_info))
            .message(text(if (node.isDir) getString(R.string.info_counting) else Fmt.size(node.size)))
            .positive(getString(android.R.string.ok), InfoEmptyAction)
        dlg.show()
        if (node.isDir) thread {
            val (bytes, files) = Ops.count(node)
            runOnUiThread { dlg.message(text(getString(R.string.info_count, Fmt.size(bytes), files))) }
        }
    }

    private fun themes() {
        val items = DragonTheme.values().map { t ->
            DragonDialog.Item(t.title, t.about, t.swatchRes.map { getColor(it) }.toIntArray(), t == dragonTheme) {
                DragonTheme.save(this, t)
                recreate()
            }
        }
        dialog(getString(R.string.theme_title)).items(items, dragonTheme.ordinal).show()
    }

    // ---- доступ и деревья SAF ----

    private fun grant() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            start(Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Uri.parse("package:$packageName")),
                R.string.access_settings_missing)
        } else {
            requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE), 1)
        }
    }

    private val treeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION

    @Suppress("OVERRIDE_DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val uri = data?.data
        if (requestCode != PICK_TREE || resultCode != RESULT_OK || uri == null) return
        try { contentResolver.takePersistableUriPermission(uri, treeFlags) } catch (e: SecurityException) { }
        prefs.addTree(uri.toString())
        load()
    }

    private fun forgetTree(uri: Uri) {
        try { contentResolver.releasePersistableUriPermission(uri, treeFlags) } catch (e: SecurityException) { }
        prefs.removeTree(uri.toString())
        load()
    }

    // ---- список ----

    /** Миниатюра картинки; при нехватке памяти миниатюры отключаются до следующей загрузки. */
    private fun thumb(node: Node): Bitmap? {
        if (thumbsOff || node.kind != Kind.IMAGE) return null
        return thumbs.getOrPut(node.key) {
            try {
                ImageActivity.decode(this, node.readUri(this),
                    (prefs.size.tileHeightDp * resources.displayMetrics.density).toInt())
            } catch (e: OutOfMemoryError) {
                thumbsOff = true
                toast(getString(R.string.thumbs_low_memory))
                null
            }
        }
    }

    private inner class RowsAdapter : BaseAdapter() {
        override fun getCount() = rows.size
        override fun getItem(position: Int) = rows[position]
        override fun getItemId(position: Int) = position.toLong()
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val row = rows[position]
            val check = if (row.node?.key in marked) View.VISIBLE else View.GONE
            val size = prefs.size
            if (parent is GridView) {
                val v = convertView ?: layoutInflater.inflate(R.layout.item_tile, parent, false)
                v.layoutParams.height = (size.tileHeightDp * resources.displayMetrics.density).toInt()
                val bitmap = row.node?.let { thumb(it) }
                v.findViewById<ImageView>(R.id.tileImage).apply {
                    if (bitmap != null) setImageBitmap(bitmap) else setImageResource(row.icon)
                }
                v.findViewById<TextView>(R.id.tileTitle).text = row.title
                v.findViewById<TextView>(R.id.tileAbout).text = row.about
                v.findViewById<TextView>(R.id.tileCheck).visibility = check
                return v
            }
            val v = convertView ?: layoutInflater.inflate(R.layout.item_row, parent, false)
            v.findViewById<ImageView>(R.id.rowIcon).apply {
                setImageResource(row.icon)
                layoutParams.width = (resources.getDimension(R.dimen.row_icon) * size.scale).toInt()
                layoutParams.height = layoutParams.width
            }
            v.findViewById<TextView>(R.id.rowTitle).apply { text = row.title; textSize = 20 * size.scale }
            v.findViewById<TextView>(R.id.rowAbout).text = row.about
            v.findViewById<TextView>(R.id.rowRight).text = row.right
            v.findViewById<TextView>(R.id.rowCheck).visibility = check
            return v
        }
    }
}
