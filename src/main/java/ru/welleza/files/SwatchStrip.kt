/*
 * Draws a row of colors in equal-width slices, clipped to a rounded rectangle, with a faint
 * outline. setColors replaces the array and requests a redraw. An empty array or a zero width or
 * height draws nothing.
 */
package ru.welleza.files

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/**
 * Полоска цветов: равные доли по ширине, скруглённые края.
 */
class SwatchStrip @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
) : View(context, attrs) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val clip = Path()
    private val rect = RectF()

    private var colors: IntArray = intArrayOf()

    fun setColors(values: IntArray) {
        colors = values
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        if (colors.isEmpty() || width == 0 || height == 0) return
        // The corner radius grows with height: a strip 25px tall gets 8px corners.
        val radius = height * 0.32f
        rect.set(0f, 0f, width.toFloat(), height.toFloat())
        clip.reset()
        clip.addRoundRect(rect, radius, radius, Path.Direction.CW)

        canvas.save()
        canvas.clipPath(clip)
        // Each slice is the width divided by the number of colors, so 100px with 3 colors gives
        // slices 33.33px wide.
        val step = width.toFloat() / colors.size
        colors.forEachIndexed { i, color ->
            paint.color = color
            // The last slice ends exactly at the width, so float rounding leaves no gap at the
            // right edge.
            canvas.drawRect(
                i * step, 0f,
                if (i == colors.lastIndex) width.toFloat() else (i + 1) * step,
                height.toFloat(), paint,
            )
        }
        canvas.restore()

        // Тонкая полупрозрачная обводка по контуру.
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = resources.displayMetrics.density
        paint.color = 0x33FFFFFF
        canvas.drawPath(clip, paint)
        // Sets the fill style back because the same Paint draws the slices on the next draw.
        paint.style = Paint.Style.FILL
    }
}
