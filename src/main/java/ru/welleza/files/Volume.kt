/*
 * A storage volume entry. rootPath is the absolute file path only when node is a FileNode.
 */
package ru.welleza.files

import android.net.Uri

data class Volume(
    val title: String,
    val about: String,
    val iconRes: Int,
    val node: Node,
    val readable: Boolean,
    val treeUri: Uri? = null,
) {
    val rootPath: String? get() = (node as? FileNode)?.file?.absolutePath
}
