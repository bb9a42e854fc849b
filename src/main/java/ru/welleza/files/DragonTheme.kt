/*
 * Lists the app's themes, each pairing a stored key with an activity style, a dialog style,
 * display texts and five colour resources for a preview strip. The companion saves the chosen key
 * in private shared preferences and maps it back, falling back to DRAGON for a missing or unknown
 * key. apply() sets the saved style on an activity, and DragonDialog takes its window style from
 * dialogRes.
 */
package ru.welleza.files

import android.app.Activity
import android.content.Context

/**
 * Темы оболочки. Сами styleRes лежат в values/styles.xml, палитра — в values/colors.xml.
 */
enum class DragonTheme(
    val key: String,
    val styleRes: Int,
    val title: String,
    val about: String,
    val dialogRes: Int,
    /** цвета строки превью в списке: фон, акцент, тёплый акцент, текст, приглушённый текст */
    val swatchRes: IntArray
) {
    /**
     * The key string is what save() stores, so changing it makes current() fall back to DRAGON for
     * anyone who had this theme saved.
     */
    DRAGON(
        "dragon", R.style.Theme_Dragon, "Дракон",
        "Фирменный WelleZa: обсидиан, золото, медь, чешуя",
        R.style.Theme_Dragon_Dialog,
        intArrayOf(R.color.dragon_bg_mid, R.color.dragon_accent, R.color.dragon_accent_warm,
            R.color.dragon_text, R.color.dragon_text_dim)
    ),
    STRICT(
        "strict", R.style.Theme_Strict, "Строгая",
        "Минимализм: графит, воздух, один холодный акцент",
        R.style.Theme_Strict_Dialog,
        intArrayOf(R.color.strict_bg_mid, R.color.strict_accent, R.color.strict_accent_warm,
            R.color.strict_text, R.color.strict_text_dim)
    ),
    KIDS(
        "kids", R.style.Theme_Kids, "Детская",
        "Детская: светлая, тёплая, крупные мягкие карточки",
        R.style.Theme_Kids_Dialog,
        intArrayOf(R.color.kids_bg_mid, R.color.kids_accent, R.color.kids_accent_warm,
            R.color.kids_text, R.color.kids_text_dim)
    ),
    SOFT(
        "soft", R.style.Theme_Soft, "Мягкая",
        "Мягкая: пудровые тона, тёплое золото, спокойный свет",
        R.style.Theme_Soft_Dialog,
        intArrayOf(R.color.soft_bg_mid, R.color.soft_accent, R.color.soft_accent_warm,
            R.color.soft_text, R.color.soft_text_dim)
    );

    companion object {
        private const val PREFS = "dragon_prefs"
        private const val KEY_THEME = "theme"

        fun current(context: Context): DragonTheme {
            val key = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY_THEME, DRAGON.key)
            // A key that matches no entry, such as one left by a removed theme, yields DRAGON
            // rather than null.
            return values().firstOrNull { it.key == key } ?: DRAGON
        }

        /**
         * apply() writes to disk asynchronously, but the in-memory preferences update at once, so
         * current() right after sees the new theme.
         */
        fun save(context: Context, theme: DragonTheme) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString(KEY_THEME, theme.key).apply()
        }

        /**
         * Unlike current(), this returns null for a null or unknown key, leaving the fallback to
         * the caller.
         */
        fun byKey(key: String?): DragonTheme? = values().firstOrNull { it.key == key }

        /** вызывать ДО setContentView в каждой Activity */
        fun apply(activity: Activity) {
            // Reads preferences on each call; an activity already created keeps its old theme
            // until it is recreated.
            activity.setTheme(current(activity).styleRes)
        }
    }
}
