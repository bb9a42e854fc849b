/*
 * Drives copy, move and delete through the UI, where the work finishes off the main thread, and
 * calls Ops.copy directly for cancellation. Pasting picks the folder-menu item and waits for the
 * expected toast. Tests then check the files on disk and the refreshed rows.
 */
package ru.welleza.files

import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

/** Удаление, копирование, перемещение и отметка нескольких объектов. */
@RunWith(RobolectricTestRunner::class)
class PasteTest : Screen() {

    /**
     * Pastes into the current folder and polls until the expected toast shows, because the result
     * reaches the UI thread later.
     */
    private fun paste(done: Int) {
        menu(null, R.string.action_paste)
        waitFor { toast() == str(done) }
    }

    @Test
    fun copyPastesFolderWhole() {
        file("src/sub/a.txt", "aaa")
        File(root, "dst").mkdirs()
        start()
        ok(str(R.string.volume_internal))
        // Copy only records src; the toast confirms it and nothing changes on disk until paste.
        menu("src", R.string.action_copy)
        assertEquals(str(R.string.clip_copied, "src"), toast())
        ok("dst")
        paste(R.string.op_done)
        assertEquals("aaa", File(root, "dst/src/sub/a.txt").readText())
        assertTrue(File(root, "src/sub/a.txt").exists())
        // After pasting, the list shows dst's contents, which are now just the copied folder.
        assertEquals(listOf(str(R.string.row_up), "src"), titles())
    }

    @Test
    fun markedFilesMove() {
        file("a.txt", "a")
        file("b.txt", "b")
        file("c.txt", "c")
        File(root, "dst").mkdirs()
        start()
        ok(str(R.string.volume_internal))
        menu(null, R.string.action_select)
        // In select mode, OK marks a row instead of opening it.
        ok("a.txt")
        ok("b.txt")
        assertEquals(str(R.string.selected_count, 2), activity.findViewById<TextView>(R.id.summary).text)
        menu(null, R.string.action_move_selected)
        assertEquals(str(R.string.clip_many, 2), toast())
        ok("dst")
        paste(R.string.op_done)
        assertEquals("b", File(root, "dst/b.txt").readText())
        // The moved files leave the source folder, while the unmarked c.txt stays.
        assertFalse(File(root, "a.txt").exists())
        assertTrue(File(root, "c.txt").exists())
    }

    @Test
    fun markedFolderDeletes() {
        file("dir/x.txt")
        file("keep.txt")
        start()
        ok(str(R.string.volume_internal))
        menu(null, R.string.action_select)
        ok("dir")
        menu(null, R.string.action_delete_selected)
        // Deleting a folder first asks, naming it, and only the positive button runs the delete.
        assertEquals(str(R.string.delete_ask_folder, "dir"), dialogText(R.id.dlgMessage))
        click(R.id.dlgPositive)
        waitFor { toast() == str(R.string.delete_done) }
        assertFalse(File(root, "dir").exists())
        assertEquals(listOf(str(R.string.row_up), "keep.txt"), titles())
    }

    @Test
    fun pasteRefusesItselfSameFolderAndExistingName() {
        file("src/a.txt")
        file("dst/a.txt")
        start()
        ok(str(R.string.volume_internal))
        menu("src", R.string.action_copy)
        // Pasting into the folder that src came from is refused, and so is pasting src into
        // itself.
        paste(R.string.clip_same_folder)
        ok("src")
        paste(R.string.clip_into_itself)
        // a.txt is marked for a move and dst already has an a.txt, so paste refuses and the source
        // stays.
        menu("a.txt", R.string.action_move)
        ok(str(R.string.row_up))
        ok("dst")
        paste(R.string.op_exists)
        assertTrue(File(root, "src/a.txt").exists())
    }

    @Test
    fun cancelledCopyLeavesNoPart() {
        val big = file("big.bin", "x".repeat(200_000))
        val dst = File(root, "dst").apply { mkdirs() }
        val cancel = AtomicBoolean()
        // 200 000 bytes need more than one 64 KiB read in Ops.copy. The progress callback sets
        // cancel after the first chunk, so copy returns false and deletes the part it wrote.
        assertFalse(Ops.copy(RuntimeEnvironment.getApplication(), FileNode(big), FileNode(dst), cancel) { cancel.set(true) })
        assertFalse(File(dst, "big.bin").exists())
    }
}
