/*
 * Wraps one private SharedPreferences store in typed properties. Each getter reads the store on
 * every access, and each setter writes in the background with apply(). Enum settings are stored
 * under their constant name. A missing or unknown name falls back to a default, so renaming a
 * constant resets that setting.
 */
package ru.welleza.files

import android.content.Context

/** Настройки файлового менеджера: сортировка, вид, скрытые, последняя папка. */
class Prefs(context: Context) {

    private val p = context.getSharedPreferences("dragon_files", Context.MODE_PRIVATE)

    var lastPath: String?
        get() = p.getString("last_path", null)
        set(value) = p.edit().putString("last_path", value).apply()

    var sort: Sort
        get() = Sort.values().firstOrNull { it.name == p.getString("sort", null) } ?: Sort.NAME
        set(value) = p.edit().putString("sort", value.name).apply()

    var filter: Filter
        get() = Filter.values().firstOrNull { it.name == p.getString("filter", null) } ?: Filter.ALL
        set(value) = p.edit().putString("filter", value.name).apply()

    var showHidden: Boolean
        get() = p.getBoolean("hidden", false)
        set(value) = p.edit().putBoolean("hidden", value).apply()

    /** Режим отображения папки. Старое сохранение GRID = миниатюры. */
    var view: ViewMode
        get() {
            // A stored name that matches no constant falls back: the older value GRID maps to
            // THUMBS, and anything else, including null, maps to LIST.
            val value = p.getString("view", null)
            return ViewMode.values().firstOrNull { it.name == value }
                ?: if (value == "GRID") ViewMode.THUMBS else ViewMode.LIST
        }
        set(value) = p.edit().putString("view", value.name).apply()

    var size: ViewSize
        get() = ViewSize.values().firstOrNull { it.name == p.getString("size", null) }
            ?: ViewSize.MEDIUM
        set(value) = p.edit().putString("size", value.name).apply()

    /** Стиль выбран пользователем вручную. */
    var themeByUser: Boolean
        get() = p.getBoolean("theme_by_user", false)
        set(value) = p.edit().putBoolean("theme_by_user", value).apply()

    /** Сохранённый стиль оболочки. */
    var shellTheme: String?
        get() = p.getString("shell_theme", null)
        set(value) = p.edit().putString("shell_theme", value).apply()

    /** Выданные деревья SAF. */
    var trees: Set<String>
        get() = p.getStringSet("trees", emptySet()) ?: emptySet()
        set(value) = p.edit().putStringSet("trees", value).apply()

    /**
     * Builds a new set from the current one instead of changing the set returned by getStringSet.
     * Adding a uri that is already stored leaves the set the same, and removing an absent one does
     * nothing.
     */
    fun addTree(uri: String) { trees = trees + uri }
    fun removeTree(uri: String) { trees = trees - uri }
}
