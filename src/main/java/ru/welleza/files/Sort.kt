/*
 * Four sort orders for folder listings. Each order builds a comparator that puts folders before
 * files and breaks ties by name, ignoring case.
 */
package ru.welleza.files

import androidx.annotation.StringRes

enum class Sort(@StringRes val nameRes: Int) {
    NAME(R.string.sort_name),
    DATE(R.string.sort_date),
    SIZE(R.string.sort_size),
    TYPE(R.string.sort_type);

    /** Папки всегда идут первыми — в любой сортировке. */
    fun comparator(): Comparator<Node> {
        val byName = compareBy<Node, String>(String.CASE_INSENSITIVE_ORDER) { it.name }
        val foldersFirst = compareByDescending<Node> { it.isDir }
        return when (this) {
            NAME -> foldersFirst.then(byName)
            // DATE and SIZE put the newest and largest first. TYPE groups by the declaration order
            // of Kind, then by extension, then by name.
            DATE -> foldersFirst.then(compareByDescending { it.modified }).then(byName)
            SIZE -> foldersFirst.then(compareByDescending { it.size }).then(byName)
            TYPE -> foldersFirst
                .then(compareBy { it.kind.ordinal })
                .then(compareBy(String.CASE_INSENSITIVE_ORDER) { Kind.extension(it.name) })
                .then(byName)
        }
    }

    /**
     * Steps to the next order and wraps from TYPE back to NAME.
     */
    fun next(): Sort = values()[(ordinal + 1) % values().size]
}
