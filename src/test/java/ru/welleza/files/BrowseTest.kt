/*
 * Drives FilesActivity through Screen's helpers on a folder each test fills itself. The tests
 * cover the volume list and a reopened last folder, folder listing order, opening images and other
 * files, and "open with". They also cover renaming and making folders from the long-press menu.
 * Each test asserts on row titles, toasts and the intents the activity starts, and checks the file
 * system directly afterwards.
 */
package ru.welleza.files

import android.content.Intent
import android.view.KeyEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BrowseTest : Screen() {

    /**
     * Title of the internal-storage row; the getter reads the string only when called, after
     * start() has set activity.
     */
    private val internal get() = str(R.string.volume_internal)

    @Test
    fun startListsVolumesAndReopensLastFolder() {
        file("Movies/a.mp4")
        start()
        assertEquals(str(R.string.title_volumes), activity.findViewById<android.widget.TextView>(R.id.title).text)
        assertEquals(internal, titles()[0])
        // The free-space line comes from the StatFs numbers that Screen.storage registers for
        // root.
        assertTrue(activity.rows[0].about.startsWith("Свободно"))
        ok(internal)
        ok("Movies")
        // A second start() builds a new activity, so landing back in Movies shows that the last
        // folder is kept outside the activity instance.
        start()
        assertEquals(listOf(str(R.string.row_up), "a.mp4"), titles())
        // The first back climbs from Movies to the volume's root and the second reaches the volume
        // list; a third back on the list finishes the activity.
        back()
        back()
        assertEquals(internal, titles()[0])
        back()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun browseListsFoldersFirstWithoutHiddenNames() {
        file("b.txt")
        file("a/x.txt")
        file(".hidden")
        File(root, "empty").mkdirs()
        start()
        ok(internal)
        // Folders come before files, each group by name, the ".hidden" file is left out, and the
        // up row sits first.
        assertEquals(listOf(str(R.string.row_up), "a", "empty", "b.txt"), titles())
        // Three items: the count skips the up row and the hidden file.
        assertEquals(str(R.string.summary_items, 3), activity.findViewById<android.widget.TextView>(R.id.summary).text)
        ok("empty")
        assertEquals(str(R.string.folder_empty), activity.findViewById<android.widget.TextView>(R.id.empty).text)
        // The up row returns to the root, where row 0 is the up row again, so "a" is at index 1.
        ok(str(R.string.row_up))
        assertEquals("a", titles()[1])
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun openShowsImagesInViewerAndOtherFilesThroughProvider() {
        // Native graphics mode lets the Bitmap really encode to PNG, so b.png decodes while a.png
        // holds plain text.
        val png = File(root, "b.png")
        android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888)
            .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png.outputStream())
        file("a.png", "not a picture")
        file("note.txt", "hello")
        start()
        ok(internal)
        ok("b.png")
        val viewer = shadowOf(activity).nextStartedActivity
        // The viewer is built from the very intent the activity started, so it sees only what
        // FilesActivity passed on.
        val image = Robolectric.buildActivity(ImageActivity::class.java, viewer).setup().get()
        val caption = image.findViewById<android.widget.TextView>(R.id.caption)
        // "2 of 2": both .png files are offered to the viewer and b.png is second by name.
        assertEquals(image.getString(R.string.image_counter, 2, 2, "b.png"), caption.text)
        // Left moves to a.png, whose text cannot decode, so the caption ends with the no-decode
        // note.
        image.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT))
        assertTrue(caption.text.endsWith(image.getString(R.string.image_no_decode)))

        ok("note.txt")
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        // Non-image files go out as a FilesProvider content URI with read permission granted, not
        // as a file path.
        assertEquals(FilesProvider.uriFor(File(root, "note.txt")), view.data)
        assertTrue(view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val resolver = activity.contentResolver
        assertEquals("text/plain", resolver.getType(view.data!!))
        // The provider answers type, content and a query; "hello" is 5 bytes, so _size is 5.
        assertEquals("hello", resolver.openInputStream(view.data!!)!!.reader().readText())
        resolver.query(view.data!!, null, null, null, null)!!.use {
            it.moveToFirst()
            assertEquals("note.txt", it.getString(it.getColumnIndexOrThrow("_display_name")))
            assertEquals(5, it.getLong(it.getColumnIndexOrThrow("_size")))
        }

        // With checkActivities(true) Robolectric throws when nothing resolves the intent, and the
        // activity must turn that into the open_no_app toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        ok("note.txt")
        assertEquals(str(R.string.open_no_app), toast())
    }

    @Test
    fun openWithSendsChosenTypeThroughChooser() {
        file("clip.bin")
        start()
        ok(internal)
        menu("clip.bin", R.string.open_with)
        // Choosing "as text" sends a chooser whose target intent has type text/plain, though the
        // file ends in .bin.
        pick(str(R.string.open_as_text))
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val target = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("text/plain", target.type)
    }

    @Test
    fun renameChecksNameAndExistingFile() {
        file("a.txt")
        file("b.txt")
        start()
        ok(internal)
        menu("a.txt", R.string.action_rename)
        input("c.txt")
        assertTrue(File(root, "c.txt").exists())
        assertTrue("c.txt" in titles())
        menu("c.txt", R.string.action_rename)
        input("b.txt")
        // Renaming onto the existing b.txt is refused, and c.txt is still there with its "x" text.
        assertEquals(str(R.string.rename_failed), toast())
        assertEquals("x", File(root, "c.txt").readText())
        menu("c.txt", R.string.action_rename)
        // A name made only of spaces counts as empty.
        input("  ")
        assertEquals(str(R.string.name_empty), toast())
    }

    @Test
    fun newFolderIsMadeInCurrentFolder() {
        start()
        ok(internal)
        menu(null, R.string.action_new_folder)
        input("Новая")
        assertTrue(File(root, "Новая").isDirectory)
        // The new folder shows at row 1, right after the up row.
        assertEquals("Новая", titles()[1])
        // x is a plain file, so a folder with that name cannot be made and the failure toast
        // shows.
        file("x")
        menu(null, R.string.action_new_folder)
        input("x")
        assertEquals(str(R.string.new_folder_failed), toast())
    }
}
