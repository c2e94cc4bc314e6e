/*
 * Log callback object that discards every level and message it receives.
 */
package com.melvira.tdlogger.core.download

/** 默认的空日志回调。 */
internal object NoOpLogCallback : (DownloadLogLevel, String) -> Unit {
    override fun invoke(level: DownloadLogLevel, message: String) {}
}
