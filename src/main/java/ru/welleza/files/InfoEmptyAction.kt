package ru.welleza.files

/** Пустой обработчик диалога сведений. */
private object InfoEmptyAction : () -> Unit {
    override fun invoke() {}
}
