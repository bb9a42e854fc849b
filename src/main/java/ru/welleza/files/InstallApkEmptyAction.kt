/*
 * A no-argument callback whose invocation does nothing.
 */
package ru.welleza.files

object InstallApkEmptyAction : () -> Unit {
    override fun invoke() {}
}
