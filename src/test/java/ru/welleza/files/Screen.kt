/*
 * Base for the Robolectric tests. Before each test it makes the external-storage root and
 * registers its disk stats. Its helpers start FilesActivity and press rows, menus and dialog
 * widgets as a user would. After every press they idle the main looper so posted UI work runs;
 * waitFor also sleeps so background work can post back.
 */
package ru.welleza.files

import android.os.Environment
import android.os.Looper
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import org.junit.Assert.fail
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowToast
import java.io.File

/** FilesActivity, как её запускает система, на папке, которую тест наполняет сам. */
abstract class Screen {
    lateinit var activity: FilesActivity
    lateinit var controller: ActivityController<FilesActivity>
    /**
     * Every path the tests build hangs off this directory.
     */
    val root: File get() = Environment.getExternalStorageDirectory()

    @Before
    fun storage() {
        root.mkdirs()
        ShadowEnvironment.addExternalDir("emulated")
        // 1000 blocks in all, 500 free and 500 available, which feed the free-space text on the
        // volume rows.
        ShadowStatFs.registerStats(root, 1000, 500, 500)
    }

    /**
     * Makes any missing parent folders; the default content is "x".
     */
    fun file(path: String, text: String = "x"): File =
        File(root, path).apply { parentFile!!.mkdirs(); writeText(text) }

    fun start(): FilesActivity {
        controller = Robolectric.buildActivity(FilesActivity::class.java).setup()
        activity = controller.get()
        return activity
    }

    fun str(res: Int, vararg args: Any): String = activity.getString(res, *args)

    fun titles() = activity.rows.map { it.title }

    /**
     * Fails with the visible titles when the row is missing, instead of clicking index -1.
     */
    private fun at(title: String) = titles().indexOf(title).also { if (it < 0) fail("$title not in ${titles()}") }

    /** OK на строке списка. */
    fun ok(title: String) {
        activity.list.performItemClick(null, at(title), 0)
        idle()
    }

    /** Долгий OK на строке (null — меню папки) и пункт меню. */
    fun menu(title: String?, item: Int) {
        // A null title sends position -1 and a null view to the long-click listener.
        val pos = title?.let { at(it) } ?: -1
        activity.list.onItemLongClickListener.onItemLongClick(activity.list, null, pos, 0)
        pick(str(item))
    }

    fun dialog() = ShadowDialog.getLatestDialog() as DragonDialog

    fun dialogText(id: Int): String = dialog().findViewById<TextView>(id).text.toString()

    /** Пункт списка в открытом диалоге. */
    fun pick(title: String) {
        val list = dialog().findViewById<ListView>(R.id.dlgList)
        // Matches dialog rows by their Item title, so callers pass display text, not a resource
        // id.
        val items = (0 until list.adapter.count).map { (list.adapter.getItem(it) as DragonDialog.Item).title }
        list.performItemClick(null, items.indexOf(title).also { if (it < 0) fail("$title not in $items") }, 0)
        idle()
    }

    /** Текст в поле ввода диалога и его positive. */
    fun input(text: String) {
        dialog().findViewById<EditText>(R.id.dlgInput).setText(text)
        click(R.id.dlgPositive)
    }

    fun click(id: Int) {
        dialog().findViewById<TextView>(id).performClick()
        idle()
    }

    @Suppress("DEPRECATION")
    fun back() = activity.onBackPressed()

    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Ждёт, пока фоновая работа не вернётся в UI-поток и cond не станет верным. */
    fun waitFor(cond: () -> Boolean) {
        // Up to 500 rounds of idle, check and 10 ms sleep, about five seconds, before failing.
        repeat(500) {
            idle()
            if (cond()) return
            Thread.sleep(10)
        }
        fail("timed out")
    }
}
