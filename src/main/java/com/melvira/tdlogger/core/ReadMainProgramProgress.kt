/*
 * No-op callback that ignores received and total counts while reading main program.
 */
package com.melvira.tdlogger.core

/** 读取主程序时的进度回调，不做任何处理。 */
internal object ReadMainProgramProgress : (Int, Int) -> Unit {
    override fun invoke(received: Int, total: Int) = Unit
}
