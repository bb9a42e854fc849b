/*
 * Launches the activity that the manifest marks as launcher, using its launch intent, on a Demo
 * folder it writes. It prints the volume screen and then Demo's rows to standard output. It
 * asserts nothing and fails only if a row is missing or a call throws.
 */
package ru.welleza.files

import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Запуск приложения: активность MAIN/LAUNCHER из манифеста на папке Demo, которую он создаёт;
 * печатает экран томов и эту папку. `mvn -B -q test -Dtest=Start`
 */
@RunWith(RobolectricTestRunner::class)
class Start : Screen() {

    @Test
    fun launcher() {
        file("Demo/Фильмы/film.mkv", "video")
        file("Demo/notes.txt", "hello")
        file("Demo/.hidden", "hidden")
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(launch.component!!.className) as Class<FilesActivity>
        activity = Robolectric.buildActivity(launcher, launch).setup().get()
        show()
        ok(str(R.string.volume_internal))
        ok("Demo")
        show()
    }

    private fun show() {
        println("== " + activity.findViewById<TextView>(R.id.title).text + "  " +
            activity.findViewById<TextView>(R.id.summary).text)
        // Prints each row's title, about and right text.
        for (row in activity.rows) println("   ${row.title}  ${row.about}  ${row.right}")
    }
}
