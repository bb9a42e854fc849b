package ru.welleza.files

/** Имя узла для списка в подтверждении удаления. */
object AskDeleteNodeName : (Node) -> CharSequence {
    /**
     * Returns the bare name only, so the list shows no path.
     */
    override fun invoke(it: Node): CharSequence =
        it.name
}
