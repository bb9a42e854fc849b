package ru.welleza.files

/** Пустой обработчик диалога сведений. */
object InfoEmptyAction : () -> Unit {
    /**
     * Does nothing when called, so the single instance can be shared freely.
     */
    override fun invoke() {}
}
