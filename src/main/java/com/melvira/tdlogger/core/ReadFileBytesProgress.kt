/*
 * No-op callback that ignores received and total counts while reading files.
 */
package com.melvira.tdlogger.core

/** 读取文件时的进度回调，不做任何处理。 */
internal object ReadFileBytesProgress : (Int, Int) -> Unit {
    override fun invoke(received: Int, total: Int) = Unit
}
