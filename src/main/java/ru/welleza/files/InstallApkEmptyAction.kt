package ru.welleza.files

private object InstallApkEmptyAction : () -> Unit {
    override fun invoke() {}
}
