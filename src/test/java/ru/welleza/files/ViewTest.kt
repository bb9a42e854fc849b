/*
 * Tests the info dialog and how videos and APKs are handed to other apps. It also tests the view
 * menu's sort, filter, hidden, layout and size options and that they are stored. Further tests
 * cover image thumbnails, the theme list, and fallbacks for stored values that match no option.
 * enter() starts the activity and opens internal storage, so row 0 is the up row wherever it is
 * used.
 */
package ru.welleza.files

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.widget.ImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** Сведения, видео, APK, вид папки и темы. */
@RunWith(RobolectricTestRunner::class)
class ViewTest : Screen() {

    private fun enter() {
        start()
        ok(str(R.string.volume_internal))
    }

    @Test
    fun infoCountsFolderInBackground() {
        // a/b.txt has 3 bytes and a/c/d.txt has 2, giving 5 bytes in 2 files counted through
        // nested folders.
        file("a/b.txt", "bbb")
        file("a/c/d.txt", "dd")
        enter()
        menu("a", R.string.action_info)
        // The count arrives later, so the dialog text is polled.
        waitFor { dialogText(R.id.dlgMessage).contains(str(R.string.info_count, Fmt.size(5), 2)) }
        click(R.id.dlgPositive)
        assertFalse(dialog().isShowing)
    }

    @Test
    fun videoGoesToPlayerWithPlaylistAndSubtitles() {
        // Two videos, subtitles for v2 in different case and with a language tag, a v22.srt that
        // only shares a prefix, and a text file.
        for (name in listOf("v1.mkv", "v2.mp4", "V2.en.ass", "v2.srt", "v22.srt", "x.txt")) file(name)
        enter()
        ok("v2.mp4")
        val intent = shadowOf(activity).nextStartedActivity
        fun uri(name: String) = FilesProvider.uriFor(File(root, name))
        assertEquals(uri("v2.mp4"), intent.data)
        assertEquals("video/*", intent.type)
        // The playlist holds the folder's videos in name order, and 1 is v2.mp4's place in it.
        assertEquals(listOf(uri("v1.mkv"), uri("v2.mp4")),
            intent.getParcelableArrayExtra("video_list", Uri::class.java)!!.toList())
        assertEquals(1, intent.getIntExtra("playlist_index", -1))
        assertEquals("${uri("v1.mkv")}\n${uri("v2.mp4")}", intent.getStringExtra("playlist"))
        // Subtitles match v2 regardless of case and with an extra tag after the name; v22.srt is
        // not matched.
        assertEquals(listOf(uri("V2.en.ass"), uri("v2.srt")),
            intent.getParcelableArrayExtra("subs", Uri::class.java)!!.toList())
        // Four clip items, the same count as the two videos plus the two subtitles the player
        // receives.
        assertEquals(4, intent.clipData!!.itemCount)
    }

    @Test
    fun apkAsksForInstallPermissionFirst() {
        file("app.apk")
        enter()
        ok("app.apk")
        // Without install permission, opening an APK first shows an explanation, and positive
        // leads to the unknown-sources settings for this package.
        assertEquals(str(R.string.install_title), dialogText(R.id.dlgTitle))
        click(R.id.dlgPositive)
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:ru.welleza.files", settings.dataString)
        // Once installs may be requested, the same tap goes straight to a VIEW intent with the APK
        // type.
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        ok("app.apk")
        val install = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals(Kind.APK.mime, install.type)
    }

    @Test
    fun viewOptionsApplyAtOnceAndStay() {
        // b.txt is 9 bytes and older, a.mp4 is 1 byte and newer, and .h.mkv is hidden.
        file("b.txt", "long text").setLastModified(1_000_000)
        file("a.mp4").setLastModified(2_000_000)
        file(".h.mkv")
        enter()
        assertEquals(listOf("a.mp4", "b.txt"), titles().drop(1))
        menu(null, R.string.action_sort)
        // Each pick moves the sort one step; after two, b.txt leads as the larger file, as in the
        // SIZE order of RulesTest.
        menu(null, R.string.action_sort)
        assertEquals(listOf("b.txt", "a.mp4"), titles().drop(1))
        menu(null, R.string.action_filter)
        // The first filter step is VIDEO, so b.txt drops out, and showing hidden names adds
        // .h.mkv.
        menu(null, R.string.action_hidden_show)
        assertEquals(listOf(".h.mkv", "a.mp4"), titles().drop(1))
        menu(null, R.string.action_view)
        // One view step turns on the thumbnail grid, and one size step sets the large column
        // count.
        menu(null, R.string.action_size)
        assertEquals(View.VISIBLE, activity.grid.visibility)
        assertEquals(ViewSize.LARGE.columns, activity.grid.numColumns)
        // Two more sort steps bring it back to NAME, as the stored values below show.
        repeat(2) { menu(null, R.string.action_sort) }
        // A fresh activity reads every choice back from Prefs and shows the grid again.
        start()
        val prefs = Prefs(activity)
        assertEquals(listOf(Sort.NAME, Filter.VIDEO, true, ViewMode.THUMBS, ViewSize.LARGE),
            listOf(prefs.sort, prefs.filter, prefs.showHidden, prefs.view, prefs.size))
        assertEquals(View.VISIBLE, activity.grid.visibility)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun thumbnailsShowImagesDecodedSmall() {
        Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888)
            .compress(Bitmap.CompressFormat.PNG, 100, File(root, "p.png").outputStream())
        file("t.txt")
        // Thumbnails are stored as the view before start, so the first screen is already the grid.
        Prefs(org.robolectric.RuntimeEnvironment.getApplication()).view = ViewMode.THUMBS
        enter()
        fun image(pos: Int) = activity.grid.adapter.getView(pos, null, activity.grid)
            .findViewById<ImageView>(R.id.tileImage).drawable
        // Position 1 is p.png after the up row; a width from 100 up to 999 shows it was decoded
        // scaled down, not at full size.
        assertTrue(image(1).intrinsicWidth in 100 until 1000)
        // A non-image file gets the generic file icon.
        assertEquals(activity.getDrawable(R.drawable.ic_file)!!.intrinsicWidth, image(2).intrinsicWidth)
    }

    @Test
    fun themePickSavesAndRecreates() {
        enter()
        menu(null, R.string.action_theme)
        // The theme menu lists the four themes in enum order, with the first one checked.
        val items = (0 until 4).map { dialog().findViewById<android.widget.ListView>(R.id.dlgList).adapter.getItem(it) as DragonDialog.Item }
        assertEquals(DragonTheme.values().map { it.title }, items.map { it.title })
        assertEquals(listOf(true, false, false, false), items.map { it.checked })
        // Each item carries colour swatches; the second item's second swatch is the strict accent.
        assertEquals(activity.getColor(R.color.strict_accent), items[1].swatches!![1])
        pick(DragonTheme.STRICT.title)
        // Picking a theme stores it, so current() reads it back.
        assertEquals(DragonTheme.STRICT, DragonTheme.current(activity))
    }

    @Test
    fun storedValuesFallBack() {
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        // A stored theme name that matches no theme falls back to DRAGON.
        app.getSharedPreferences("dragon_prefs", Context.MODE_PRIVATE).edit().putString("theme", "glow").commit()
        assertEquals(DragonTheme.DRAGON, DragonTheme.current(app))
        // A view name that no ViewMode has falls back to THUMBS.
        app.getSharedPreferences("dragon_files", Context.MODE_PRIVATE).edit().putString("view", "GRID").commit()
        assertEquals(ViewMode.THUMBS, Prefs(app).view)
    }
}
