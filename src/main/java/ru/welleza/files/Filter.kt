/*
 * Quick list filter by file kind. Directories pass every filter, and VIDEO also admits subtitles.
 */
package ru.welleza.files

/** Быстрый фильтр списка по типу. Папки проходят всегда. */
enum class Filter(val nameRes: Int) {
    ALL(R.string.filter_all),
    VIDEO(R.string.filter_video),
    IMAGE(R.string.filter_image),
    AUDIO(R.string.filter_audio);

    /**
     * Cycles in declaration order and wraps around, so AUDIO.next() is ALL.
     */
    fun next(): Filter = values()[(ordinal + 1) % values().size]

    fun passes(n: Node): Boolean = n.isDir || when (this) {
        ALL -> true
        VIDEO -> n.kind == Kind.VIDEO || n.kind == Kind.SUBTITLE
        IMAGE -> n.kind == Kind.IMAGE
        AUDIO -> n.kind == Kind.AUDIO
    }
}
