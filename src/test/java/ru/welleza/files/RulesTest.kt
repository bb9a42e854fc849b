/*
 * Checks the rules under browsing one at a time: sort comparators, type filters, Node.contains,
 * how Volumes.list builds rows from StorageManager, and DragonDialog's key and item handling. The
 * sort, filter and contains tests build nodes straight from files under root. The volume and
 * dialog tests start the activity.
 */
package ru.welleza.files

import android.os.Environment
import android.os.Process
import android.os.storage.StorageManager
import android.view.KeyEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.StorageVolumeBuilder
import java.io.File

/** Правила, на которых стоят просмотр и открытие. */
@RunWith(RobolectricTestRunner::class)
class RulesTest : Screen() {

    @Test
    fun sortKeepsFoldersFirstInEveryMode() {
        File(root, "b").mkdirs()
        // a.txt is 9 bytes and older, c.mp4 is 1 byte and newer, so the modes can order them
        // differently.
        file("a.txt", "long text").setLastModified(1_000_000)
        file("c.mp4", "v").setLastModified(2_000_000)
        val nodes = FileNode(root).children()!!
        fun order(sort: Sort) = nodes.sortedWith(sort.comparator()).map { it.name }
        // The folder b leads every order; DATE puts the newer file first and SIZE the larger one.
        assertEquals(listOf("b", "a.txt", "c.mp4"), order(Sort.NAME))
        assertEquals(listOf("b", "c.mp4", "a.txt"), order(Sort.DATE))
        assertEquals(listOf("b", "a.txt", "c.mp4"), order(Sort.SIZE))
        assertEquals(listOf("b", "c.mp4", "a.txt"), order(Sort.TYPE))
    }

    @Test
    fun filterPassesFoldersAndItsKinds() {
        // Folders always pass, and the VIDEO filter also lets the .srt subtitle through.
        val nodes = listOf("d", "m.mkv", "m.srt", "p.jpg", "s.flac").map {
            if (it == "d") FileNode(File(root, "d").apply { mkdirs() }) else FileNode(file(it))
        }
        fun names(filter: Filter) = nodes.filter { filter.passes(it) }.map { it.name }
        assertEquals(listOf("d", "m.mkv", "m.srt"), names(Filter.VIDEO))
        assertEquals(listOf("d", "p.jpg"), names(Filter.IMAGE))
        assertEquals(listOf("d", "s.flac"), names(Filter.AUDIO))
    }

    @Test
    fun containsNeedsPathSeparator() {
        val movie = FileNode(File(root, "Movie"))
        // Containment needs the folder path plus a separator: Movies only shares the prefix, and a
        // node does not contain itself.
        assertTrue(movie.contains(FileNode(File(root, "Movie/a/b.mkv"))))
        assertFalse(movie.contains(FileNode(File(root, "Movies"))))
        assertFalse(movie.contains(movie))
    }

    @Test
    fun volumesSkipDuplicatePathsAndMarkUnreadable() {
        val storage = org.robolectric.RuntimeEnvironment.getApplication().getSystemService(StorageManager::class.java)
        // "same" repeats root, which the internal volume already covers; "broken" points at a
        // plain file, so it cannot be listed.
        for ((id, path) in listOf("same" to root, "broken" to file("usb"))) {
            shadowOf(storage).addStorageVolume(StorageVolumeBuilder(id, path, id, Process.myUserHandle(),
                Environment.MEDIA_MOUNTED).setIsRemovable(true).setIsPrimary(false).build())
        }
        start()
        val volumes = Volumes.list(activity, Prefs(activity))
        // The duplicate path gives no second row. The removable volume is titled by its kind plus
        // its description, which here equals its id.
        assertEquals(listOf(str(R.string.volume_internal), str(R.string.volume_usb) + " · broken"), volumes.map { it.title })
        assertEquals(str(R.string.volume_unreadable), volumes[1].about)
        assertFalse(volumes[1].readable)
    }

    @Test
    fun dialogEnterClicksOnceOnInputAndButtons() {
        start()
        // Leaving touch mode makes keys move focus and press buttons, as with a remote.
        android.app.ActivityThread.currentActivityThread().instrumentation.setInTouchMode(false)
        var ok = 0
        var no = 0
        fun enter(d: DragonDialog, key: Int) {
            // Both down and up are sent, so a handler acting on each would count two.
            d.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, key))
            d.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, key))
        }
        val input = DragonDialog(activity, DragonTheme.DRAGON).title("t").input("a").positive("ok") { ok++ }
        input.show()
        enter(input, KeyEvent.KEYCODE_ENTER)
        // Enter in the input dialog runs positive exactly once.
        assertEquals(1, ok)
        val ask = DragonDialog(activity, DragonTheme.DRAGON).title("t").message("m")
            .positive("yes") { ok++ }.negative("no") { no++ }.safe()
        ask.show()
        // Idling lets the dialog settle its focus before the key press.
        idle()
        // With safe(), the centre key lands on the negative button, so no rises and ok stays at 1.
        enter(ask, KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals(1, ok)
        assertEquals(1, no)
    }

    @Test
    fun dialogItemPickClosesBeforeItsAction() {
        start()
        val seen = mutableListOf<String>()
        val menu = DragonDialog(activity, DragonTheme.DRAGON).title("t")
            .items(listOf(DragonDialog.Item("a") { seen += "action" }))
        menu.onClosed = { seen += "closed ${menu.reopened}" }
        menu.show()
        pick("a")
        // onClosed runs first and already sees reopened as true; only then does the item's action
        // run.
        assertEquals(listOf("closed true", "action"), seen)
    }
}
