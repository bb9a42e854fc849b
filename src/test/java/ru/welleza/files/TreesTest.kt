/*
 * Covers the all-files access row and folders granted through the system tree picker. The first
 * test flips the MANAGE_EXTERNAL_STORAGE app-op and checks the grant row. The second serves a
 * local folder through stubs.LocalDocumentsProvider, so DocumentsContract calls reach real files.
 * It then copies, renames, creates, deletes and moves there before forgetting the tree.
 */
package ru.welleza.files

import android.Manifest
import android.app.Activity
import android.app.AppOpsManager
import android.content.Intent
import android.content.pm.ProviderInfo
import android.os.Process
import android.provider.DocumentsContract
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.LocalDocumentsProvider
import java.io.File

/** Доступ ко всем файлам и папки, выданные через системный выбор (SAF). */
@RunWith(RobolectricTestRunner::class)
class TreesTest : Screen() {

    /**
     * Sets the all-files app-op for this app's uid and package to the given mode.
     */
    private fun allFiles(mode: Int) {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OP_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.packageName, mode)
    }

    @Test
    fun grantRowAsksForAllFilesAccess() {
        allFiles(AppOpsManager.MODE_ERRORED)
        start()
        ok(str(R.string.volume_grant_title))
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.action)
        // The settings screen opens on this package's own page.
        assertEquals("package:ru.welleza.files", settings.dataString)
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        ok(str(R.string.volume_grant_title))
        // With no activity to take the intent, the tap ends in a toast instead of a crash.
        assertEquals(str(R.string.access_settings_missing), toast())
        allFiles(AppOpsManager.MODE_ALLOWED)
        // Pausing and resuming makes the activity check access again, and the grant row goes.
        controller.pause().resume()
        assertFalse(str(R.string.volume_grant_title) in titles())
    }

    @Test
    fun pickedTreeWorksAsVolumeUntilForgotten() {
        val info = ProviderInfo().apply {
            authority = "stubs.docs"
            exported = true
            grantUriPermissions = true
            // The provider is guarded by MANAGE_DOCUMENTS and grants URI permissions, so the
            // picked tree can be opened and persisted.
            readPermission = Manifest.permission.MANAGE_DOCUMENTS
            writePermission = Manifest.permission.MANAGE_DOCUMENTS
        }
        Robolectric.buildContentProvider(LocalDocumentsProvider::class.java).create(info)
        val tree = File(RuntimeEnvironment.getApplication().filesDir, "Tree")
        File(tree, "old.txt").apply { parentFile!!.mkdirs(); writeText("old") }
        file("src/sub/a.txt", "aaa")
        // The provider uses absolute paths as document ids, so this tree URI points at the Tree
        // folder.
        val uri = DocumentsContract.buildTreeDocumentUri("stubs.docs", tree.path)
        start()
        ok(str(R.string.volume_pick_tree))
        val pick = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.action)
        // The picker result is delivered straight back, as if the user had chosen the tree.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, Intent().setData(uri))
        idle()
        // The activity keeps a persisted grant for exactly that URI and lists the tree as row 1,
        // under the internal volume.
        assertEquals(listOf(uri), activity.contentResolver.persistedUriPermissions.map { it.uri })
        assertEquals(str(R.string.volume_tree), activity.rows[1].about)

        ok(str(R.string.volume_internal))
        menu("src", R.string.action_copy)
        back()
        // The tree's row is named after the folder.
        ok("Tree")
        menu(null, R.string.action_paste)
        waitFor { toast() == str(R.string.op_done) }
        assertEquals("aaa", File(tree, "src/sub/a.txt").readText())
        menu("old.txt", R.string.action_rename)
        input("new.txt")
        menu(null, R.string.action_new_folder)
        input("made")
        // Folders lead inside the tree too: made, src, then the renamed file.
        assertEquals(listOf(str(R.string.row_up), "made", "src", "new.txt"), titles())
        menu("made", R.string.action_delete)
        click(R.id.dlgPositive)
        waitFor { toast() == str(R.string.delete_done) }
        assertFalse(File(tree, "made").exists())
        assertEquals("old", File(tree, "new.txt").readText())

        menu("src", R.string.action_move)
        back()
        ok(str(R.string.volume_internal))
        ok("src")
        menu(null, R.string.action_paste)
        waitFor { toast() == str(R.string.op_done) }
        assertEquals("aaa", File(root, "src/src/sub/a.txt").readText())
        // The tree's src is gone after the paste, so the move removed its source.
        assertFalse(File(tree, "src").exists())

        back()
        back()
        // Forgetting drops both the row and the stored tree.
        menu("Tree", R.string.volume_forget_tree)
        assertFalse("Tree" in titles())
        assertTrue(Prefs(activity).trees.isEmpty())
    }
}
