package com.melvira.tdlogger.data

/**
 * What happened when files were copied to the chosen folder, with a one-line summary.
 */
data class SaveResult(
    val folder: String,
    val copied: Int,
    val failures: List<String>,
) {
    val ok: Boolean get() = failures.isEmpty()

    /** One-line plain-language summary. Empty when nothing happened. */
    val summary: String get() = when {
        // No folder means no save happened, so there is nothing to report.
        folder.isBlank() -> ""
        copied == 0 && failures.isEmpty() -> ""
        failures.isEmpty() -> "已另存 $copied 个文件到「$folder」"
        // When every file failed, only the first failure is shown.
        copied == 0 -> "另存失败：${failures.first()}（重新选一次保存位置）"
        else -> "已另存 $copied 个文件，${failures.size} 个没成功：${failures.first()}"
    }
}
