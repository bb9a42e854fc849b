package ru.welleza.files

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.widget.ImageView
import android.widget.TextView

/** Встроенный просмотр картинок папки: D-pad влево/вправо листает. */
class ImageActivity : Activity() {

    companion object {
        const val EXTRA_URIS = "uris"
        const val EXTRA_INDEX = "index"

        /** Картинка, уменьшенная при чтении так, чтобы большая сторона была не меньше maxPx. */
        fun decode(context: Context, uri: Uri, maxPx: Int): Bitmap? {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
            if (bounds.outWidth <= 0) return null
            val options = BitmapFactory.Options().apply {
                inSampleSize = (maxOf(bounds.outWidth, bounds.outHeight) / maxPx.coerceAtLeast(1)).coerceAtLeast(1)
            }
            return context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) }
        }
    }

    private lateinit var uris: Array<String>
    private var index = 0
    private lateinit var image: ImageView
    private lateinit var caption: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        DragonTheme.apply(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image)
        image = findViewById(R.id.image)
        caption = findViewById(R.id.caption)
        uris = intent.getStringArrayExtra(EXTRA_URIS) ?: emptyArray()
        index = intent.getIntExtra(EXTRA_INDEX, 0)
        show()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        val step = when (keyCode) {
            KeyEvent.KEYCODE_DPAD_LEFT -> -1
            KeyEvent.KEYCODE_DPAD_RIGHT -> 1
            else -> return super.onKeyDown(keyCode, event)
        }
        index = (index + step).coerceIn(0, (uris.size - 1).coerceAtLeast(0))
        show()
        return true
    }

    private fun show() {
        val uri = Uri.parse(uris.getOrNull(index) ?: return)
        val bitmap = try {
            decode(this, uri, maxOf(resources.displayMetrics.widthPixels, resources.displayMetrics.heightPixels))
        } catch (e: Exception) {
            null
        }
        image.setImageBitmap(bitmap)
        val counter = getString(R.string.image_counter, index + 1, uris.size, uri.lastPathSegment)
        caption.text = if (bitmap == null) counter + "\n" + getString(R.string.image_no_decode) else counter
    }
}
