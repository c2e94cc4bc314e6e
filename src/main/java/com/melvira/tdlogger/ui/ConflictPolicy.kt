/*
 * Defines how to handle an existing target file, mapping each choice one-to-one onto a CSV write
 * mode through toWriteMode.
 */
package com.melvira.tdlogger.ui

import com.melvira.tdlogger.core.download.CsvWriteMode

/** 目标文件已存在时的处理策略。 */
enum class ConflictPolicy(val label: String) {
    OVERWRITE("覆盖旧文件"),
    APPEND("追加到文件末尾"),
    NEW_FILE("生成新文件")
}

/** 文件已存在时的策略 → CSV 写入方式。 */
fun ConflictPolicy.toWriteMode(): CsvWriteMode = when (this) {
    ConflictPolicy.OVERWRITE -> CsvWriteMode.OVERWRITE
    ConflictPolicy.APPEND -> CsvWriteMode.APPEND
    ConflictPolicy.NEW_FILE -> CsvWriteMode.NEW
}
