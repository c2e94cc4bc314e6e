package com.melvira.tdlogger.ui

/** 待确认的操作：倒计时秒数后执行 action。 */
internal data class ConfirmAction(
    val title: String,        // 标题
    val text: String,         // 描述
    val label: String,        // 确认钮文字
    val seconds: Int = DANGER_CONFIRM_SECONDS,
    val action: suspend () -> Unit,
)
