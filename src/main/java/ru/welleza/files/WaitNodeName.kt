package ru.welleza.files

/** Имя узла для сообщения ожидания при удалении. */
object WaitNodeName : (Node) -> CharSequence {
    /**
     * Only the name, without its path, goes into the waiting message.
     */
    override fun invoke(it: Node): CharSequence =
        it.name
}
