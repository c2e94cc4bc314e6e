package com.melvira.tdlogger.ui

import java.util.concurrent.atomic.AtomicBoolean

/** startFlash 中 flasher 的取消检查：读 [cancelled] 判断是否已取消。 */
internal class CancelledCheck(private val cancelled: AtomicBoolean) : () -> Boolean {
    override fun invoke(): Boolean = cancelled.get()
}
