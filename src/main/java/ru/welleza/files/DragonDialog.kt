/*
 * Builds an Android dialog whose message, text field, item list and buttons are shown only after
 * the matching builder call fills them in. Each builder returns the same instance, so calls chain,
 * and show() should come last because it picks the first focused view from whichever sections are
 * visible at that moment. Item clicks and both buttons dismiss first and then run their action, so
 * onClosed fires before that action. Enter and the D-pad centre key are routed to button clicks by
 * dispatchKeyEvent.
 */
package ru.welleza.files

import android.app.Dialog
import android.content.Context
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView

/**
 * Диалог в стиле WelleZa: заголовок, сообщение, поле ввода, список пунктов
 * и пара кнопок. Закрыть можно кнопкой или BACK (если диалог не locked()).
 */
class DragonDialog(context: Context, theme: DragonTheme) : Dialog(context, theme.dialogRes) {

    /**
     * One list row with a title and an optional about line, swatch strip and check mark; action
     * runs only after the dialog has been dismissed by a click on this row.
     */
    class Item(
        val title: String,
        val about: String? = null,
        val swatches: IntArray? = null,
        val checked: Boolean = false,
        val action: () -> Unit
    )

    /**
     * Inflated without a parent and set as the content view in init; every lookup below runs
     * during construction, so the layout must contain each of these ids.
     */
    private val root: View = layoutInflater.inflate(R.layout.dialog_dragon, null)
    private val titleView: TextView = root.findViewById(R.id.dlgTitle)
    private val messageView: TextView = root.findViewById(R.id.dlgMessage)
    private val input: EditText = root.findViewById(R.id.dlgInput)
    private val list: ListView = root.findViewById(R.id.dlgList)
    private val buttons: View = root.findViewById(R.id.dlgButtons)
    private val positive: TextView = root.findViewById(R.id.dlgPositive)
    private val negative: TextView = root.findViewById(R.id.dlgNegative)

    /**
     * Read live by ItemsAdapter and by show(); items(...) replaces both together with selectAt.
     */
    private var items: List<Item> = emptyList()
    private var selectAt = 0
    private var focusNegativeFirst = false

    /** true на время закрытия диалога при выборе пункта списка (до вызова действия пункта) */
    var reopened = false

    /** вызывается при закрытии диалога (любым способом) */
    var onClosed: (() -> Unit)? = null

    /**
     * Window width is half the screen width but at least 560 px, so a 1920 px-wide screen gives
     * 960 and a 1000 px screen gives 560.
     */
    init {
        setContentView(root)
        window?.apply {
            setBackgroundDrawableResource(android.R.color.transparent)
            addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            setDimAmount(0.6f)
            val w = (context.resources.displayMetrics.widthPixels * 0.5f).toInt()
                .coerceAtLeast(560)
            setLayout(w, WindowManager.LayoutParams.WRAP_CONTENT)
        }
    }

    // The single dismiss hook, so onClosed fires for item clicks, both buttons, BACK and any
    // direct dismiss() alike. Dialog calls onStop inside dismiss() itself, while a dismiss
    // listener would only run later from a posted message.
    override fun onStop() {
        super.onStop()
        onClosed?.invoke()
    }

    fun title(text: CharSequence): DragonDialog {
        titleView.text = text
        return this
    }

    fun message(text: CharSequence?): DragonDialog {
        messageView.text = text
        // Null and empty text both remove the message row from the layout instead of leaving a
        // blank line.
        messageView.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
        return this
    }

    fun items(list: List<Item>, selected: Int = 0): DragonDialog {
        this.items = list
        this.selectAt = selected
        // A new adapter and click listener are installed on every call, so calling items(...)
        // again fully replaces the previous list.
        this.list.adapter = ItemsAdapter()
        this.list.visibility = View.VISIBLE
        this.list.setOnItemClickListener { _, _, pos, _ ->
            reopened = true
            dismiss() // сначала закрыть, потом выполнить действие пункта
            reopened = false
            items.getOrNull(pos)?.action?.invoke()
        }
        return this
    }

    fun positive(text: CharSequence, action: () -> Unit): DragonDialog {
        positive.text = text
        positive.visibility = View.VISIBLE
        // The dialog closes before action runs, so an action may open another dialog without this
        // one still on screen.
        positive.setOnClickListener { dismiss(); action() }
        buttons.visibility = View.VISIBLE
        return this
    }

    fun negative(text: CharSequence, action: (() -> Unit)? = null): DragonDialog {
        negative.text = text
        negative.visibility = View.VISIBLE
        // Without an action the button only closes the dialog.
        negative.setOnClickListener { dismiss(); action?.invoke() }
        buttons.visibility = View.VISIBLE
        return this
    }

    fun input(initial: String): DragonDialog {
        // Input type is set to a plain text class, and the cursor goes after the initial text, so
        // typing appends to it.
        input.inputType = android.text.InputType.TYPE_CLASS_TEXT
        input.setText(initial)
        input.setSelection(initial.length)
        input.visibility = View.VISIBLE
        return this
    }

    /**
     * Returns whatever the field holds now; the view outlives dismiss(), so a positive action can
     * still read it.
     */
    fun text(): String = input.text.toString()

    /** фокус сразу на «Нет/Отмена» — защита от случайного DPAD+OK */
    fun safe(): DragonDialog {
        focusNegativeFirst = true
        return this
    }

    /** не закрывается кнопкой BACK */
    fun locked(): DragonDialog {
        setCancelable(false)
        return this
    }

    override fun show() {
        super.show()
        // First match wins: the input field, then the list, then the negative button if safe() was
        // called, then the positive button.
        when {
            input.visibility == View.VISIBLE -> input.requestFocus()
            list.visibility == View.VISIBLE -> {
                list.requestFocus()
                // Clamped into the list's range: selected 7 with 3 items selects row 2; with an
                // empty list the range collapses to 0..0.
                list.setSelection(selectAt.coerceIn(0, (items.size - 1).coerceAtLeast(0)))
            }
            // «безопасный» старт — только если кнопка отмены видна; при списке
            // focusNegativeFirst не учитывается
            focusNegativeFirst && negative.visibility == View.VISIBLE -> negative.requestFocus()
            positive.visibility == View.VISIBLE -> positive.requestFocus()
        }
    }

    /**
     * Enter / центр D-pad: на кнопке — её нажатие, в поле ввода — нажатие positive.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // All three keys count as a confirm press.
        val isEnter = event.keyCode == KeyEvent.KEYCODE_ENTER ||
            event.keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER ||
            event.keyCode == KeyEvent.KEYCODE_DPAD_CENTER
        if (isEnter) {
            when (currentFocus) {
                positive, negative -> {
                    // Only ACTION_UP clicks, but ACTION_DOWN is consumed too, so the button's own
                    // key handling cannot add a second click.
                    if (event.action == KeyEvent.ACTION_UP) currentFocus?.performClick()
                    return true
                }
                input -> {
                    // Enter in the field is always consumed, even with no positive button, so it
                    // never moves focus or reaches the field.
                    if (event.action == KeyEvent.ACTION_UP && positive.visibility == View.VISIBLE) {
                        positive.performClick()
                    }
                    return true
                }
            }
        }
        // Other keys, BACK included, go the default way, where setCancelable from locked() decides
        // whether BACK closes the dialog.
        return super.dispatchKeyEvent(event)
    }

    /**
     * Rows are recycled through convertView, so every optional part sets visibility in both
     * branches to clear state left by the previous row.
     */
    private inner class ItemsAdapter : BaseAdapter() {
        override fun getCount() = items.size
        override fun getItem(position: Int) = items[position]
        override fun getItemId(position: Int) = position.toLong()
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val v = convertView ?: layoutInflater.inflate(R.layout.item_menu, parent, false)
            val item = items[position]
            v.findViewById<TextView>(R.id.menuTitle).text = item.title
            v.findViewById<TextView>(R.id.menuAbout).apply {
                text = item.about ?: ""
                visibility = if (item.about.isNullOrEmpty()) View.GONE else View.VISIBLE
            }
            v.findViewById<TextView>(R.id.menuCheck).visibility =
                if (item.checked) View.VISIBLE else View.GONE
            v.findViewById<SwatchStrip>(R.id.menuSwatch).let {
                if (item.swatches.isNullOrEmpty()) {
                    it.visibility = View.GONE
                } else {
                    it.setColors(item.swatches)
                    it.visibility = View.VISIBLE
                }
            }
            return v
        }
    }
}
