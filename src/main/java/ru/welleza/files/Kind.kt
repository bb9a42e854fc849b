package ru.welleza.files

import android.webkit.MimeTypeMap
import androidx.annotation.StringRes

/** Тип файла по расширению: подпись, значок и MIME для открытия. */
enum class Kind(@StringRes val nameRes: Int, val iconRes: Int, val mime: String, vararg val extensions: String) {
    FOLDER(R.string.kind_folder, R.drawable.ic_folder, "*/*"),
    VIDEO(R.string.kind_video, R.drawable.ic_video, "video/*",
        "mp4", "mkv", "avi", "mov", "wmv", "flv", "webm", "m4v", "ts", "m2ts", "mpg", "mpeg", "3gp", "vob"),
    SUBTITLE(R.string.kind_subtitle, R.drawable.ic_file, "text/plain", "srt", "ass", "ssa", "vtt", "sub"),
    AUDIO(R.string.kind_audio, R.drawable.ic_audio, "audio/*",
        "mp3", "flac", "wav", "ogg", "m4a", "aac", "opus", "wma"),
    IMAGE(R.string.kind_image, R.drawable.ic_image, "image/*",
        "jpg", "jpeg", "png", "gif", "webp", "bmp", "heic"),
    TEXT(R.string.kind_text, R.drawable.ic_file, "text/plain",
        "txt", "log", "md", "json", "xml", "csv", "ini", "conf", "nfo", "m3u", "m3u8"),
    ARCHIVE(R.string.kind_archive, R.drawable.ic_file, "application/octet-stream",
        "zip", "rar", "7z", "tar", "gz", "bz2", "xz"),
    APK(R.string.kind_apk, R.drawable.ic_apk, "application/vnd.android.package-archive", "apk"),
    OTHER(R.string.kind_other, R.drawable.ic_file, "application/octet-stream");

    companion object {
        /** расширение в нижнем регистре без точки, "" если его нет */
        fun extension(name: String): String = name.substringAfterLast('.', "").lowercase()

        fun of(name: String): Kind {
            val ext = extension(name)
            return values().firstOrNull { ext in it.extensions } ?: OTHER
        }

        fun mimeOf(name: String): String =
            MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension(name)) ?: of(name).mime
    }
}
