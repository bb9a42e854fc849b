/*
 * Three size presets, each with a scale, a grid column count and a tile height in dp. next() goes
 * SMALL, MEDIUM, LARGE and then wraps.
 */
package ru.welleza.files

import androidx.annotation.StringRes

enum class ViewSize(
    @StringRes val nameRes: Int,
    val scale: Float,
    val columns: Int,
    val tileHeightDp: Int,
) {
    SMALL(R.string.size_small, 0.82f, 8, 72),
    MEDIUM(R.string.size_medium, 1f, 6, 100),
    LARGE(R.string.size_large, 1.25f, 4, 150);

    fun next(): ViewSize = values()[(ordinal + 1) % values().size]
}
