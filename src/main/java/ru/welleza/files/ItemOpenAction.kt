/*
 * Directories are entered using the volume of activity.current() and skipped when that is null;
 * other nodes are opened.
 */
package ru.welleza.files

class ItemOpenAction(private val node: Node,
                             private val activity: FilesActivity) : () -> Unit {
    override fun invoke() {
        if (node.isDir) activity.current()?.let { activity.enter(node, it.volume) }
        else activity.open(node)
    }
}
