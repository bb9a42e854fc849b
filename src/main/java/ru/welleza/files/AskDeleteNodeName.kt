package ru.welleza.files

/** Имя узла для списка в подтверждении удаления. */
private object AskDeleteNodeName : (Node) -> CharSequence {
    override fun invoke(it: Node): CharSequence =
        it.name
}
