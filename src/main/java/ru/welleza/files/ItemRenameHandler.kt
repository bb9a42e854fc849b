/*
 * Passes the entered text to activity.rename for the bound node.
 */
package ru.welleza.files

class ItemRenameHandler(private val activity: FilesActivity,
                                private val node: Node) : (String) -> Unit {
    override fun invoke(it: String) = activity.rename(node, it)
}
