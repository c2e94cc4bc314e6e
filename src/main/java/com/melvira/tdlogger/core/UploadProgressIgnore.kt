/*
 * No-op upload callback that ignores every CollectorClient.UploadProgress it receives.
 */
package com.melvira.tdlogger.core

/** 上传进度回调，不做任何处理。 */
internal object UploadProgressIgnore : (CollectorClient.UploadProgress) -> Unit {
    override fun invoke(it: CollectorClient.UploadProgress) = Unit
}
