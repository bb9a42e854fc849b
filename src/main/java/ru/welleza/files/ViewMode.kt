/*
 * Two folder display modes; next() switches between LIST and THUMBS.
 */
package ru.welleza.files

import androidx.annotation.StringRes

enum class ViewMode(@StringRes val nameRes: Int) {
    LIST(R.string.view_list),
    THUMBS(R.string.view_thumbs);

    fun next(): ViewMode = values()[(ordinal + 1) % values().size]
}
