package ru.welleza.files

class OpenWithAction(private val mime: String,
                             private val activity: FilesActivity,
                             private val node: Node) : () -> Unit {
    override fun invoke() =
        if (mime == "image/*") activity.openImages(node) else activity.view(node, mime, true)
}
