package com.melvira.tdlogger.core.update

/** 检查更新的结果。 */
sealed class UpdateOutcome {
    /** 服务器上有新版本；[sourceHost] 为给出它的更新源，[apkUrl] 为 null 表示这一版没有可下载的安装包。 */
    data class Newer(
        val tag: String,
        val name: String,
        val notes: String,
        val apkUrl: String?,
        val apkSize: Long,
        val apkSha256: String,
        val forced: Boolean,
        val sourceHost: String?,
    ) : UpdateOutcome()

    /** 已是最新；[latest] 为服务器上的版本。 */
    data class UpToDate(val latest: String) : UpdateOutcome()

    data class Failed(val message: String) : UpdateOutcome()
}
