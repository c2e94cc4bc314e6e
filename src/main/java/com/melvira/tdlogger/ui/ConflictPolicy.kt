package com.melvira.tdlogger.ui

/** 目标文件已存在时的处理策略。 */
enum class ConflictPolicy(val label: String) {
    /**
     * Declaration order fixes ordinals; reordering changes anything keyed by ordinal.
     */
    OVERWRITE("覆盖旧文件"),
    APPEND("追加到文件末尾"),
    NEW_FILE("生成新文件")
}
