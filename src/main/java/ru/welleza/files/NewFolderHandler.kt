/*
 * Passes the entered folder name to activity.newFolder together with the frame given at
 * construction.
 */
package ru.welleza.files

/** Обработчик ввода имени создаваемой папки. */
class NewFolderHandler(private val activity: FilesActivity,
                               private val activeFrame: FilesActivity.Frame) : (String) -> Unit {
    override fun invoke(it: String) = activity.newFolder(activeFrame, it)
}
