package ru.welleza.files

/** Имя узла для сообщения ожидания при удалении. */
private object WaitNodeName : (Node) -> CharSequence {
    override fun invoke(it: Node): CharSequence =
        it.name
}
