/*
 * Formats byte counts and timestamps as Russian display strings, with a dash for negative sizes or
 * non-positive times.
 */
package ru.welleza.files

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Форматирование размера и даты. */
object Fmt {
    private val date = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale("ru"))

    fun size(bytes: Long): String {
        if (bytes < 0) return "—"
        if (bytes < 1024) return "$bytes Б"
        val kb = bytes / 1024.0
        if (kb < 1024) return "${kb.toInt()} КБ"
        val mb = kb / 1024.0
        // Below 10 MB one decimal is kept, so 5500000 bytes gives 5.2 МБ. From 10 MB up, whole
        // megabytes are shown.
        if (mb < 1024) return if (mb < 10) String.format(Locale.ROOT, "%.1f МБ", mb) else "${mb.toInt()} МБ"
        val gb = mb / 1024.0
        return if (gb < 1024) String.format(Locale.ROOT, "%.1f ГБ", gb)
        else String.format(Locale.ROOT, "%.2f ТБ", gb / 1024.0)
    }

    fun date(millis: Long): String =
        if (millis <= 0) "—" else date.format(Date(millis))
}
