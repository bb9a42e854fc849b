package ru.welleza.files

import android.net.Uri

/** Строковое представление URI для плейлиста. */
object PlaylistUriName : (Uri) -> CharSequence {
    /**
     * The full URI string, scheme included, goes into the playlist text.
     */
    override fun invoke(it: Uri): CharSequence =
        it.toString()
}
