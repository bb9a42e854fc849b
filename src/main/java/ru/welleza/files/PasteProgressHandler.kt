/*
 * Reports copy progress for item i of a paste at most every 300 ms. It builds a header plus
 * done/total sizes and posts the text to the dialog on the UI thread.
 */
package ru.welleza.files

import kotlin.jvm.internal.Ref

/** Обновляет сообщение диалога прогресса вставки не чаще раза в 300 мс. */
class PasteProgressHandler(private val lastShown: Ref.LongRef,
                                   private val c: FilesActivity.Clip,
                                   private val activity: FilesActivity,
                                   private val i: Int,
                                   private val progress: DragonDialog) : (Ops.Progress) -> Unit {
    override fun invoke(p: Ops.Progress) {
        val now = System.currentTimeMillis()
        // lastShown is a Ref passed in by the caller, so the throttle covers every handler given
        // the same Ref.
        if (now - lastShown.element > 300) {
            lastShown.element = now
            val head = if (c.nodes.size > 1) {
                // i is zero-based, so the first of three items shows as 1 of 3.
                activity.getString(R.string.op_many_progress, i + 1, c.nodes.size, p.name)
            } else {
                p.name
            }
            activity.runOnUiThread {
                progress.message(head + "\n" +
                        activity.getString(R.string.op_progress, Fmt.size(p.done), Fmt.size(p.total)))
            }
        }
    }
}
