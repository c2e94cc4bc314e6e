/*
 * Shows a confirmation dialog for risky actions whose confirm button stays disabled until a
 * countdown reaches zero. rememberConfirmCountdown keeps the remaining seconds in Compose state
 * and lowers it from a coroutine once per second. DangerConfirmDialog keys that countdown on its
 * title and reads the returned count to enable, label and colour the confirm button.
 */
package com.melvira.tdlogger.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.melvira.tdlogger.ui.theme.Danger
import com.melvira.tdlogger.ui.theme.MutedInk
import kotlinx.coroutines.delay

/** 二次确认弹窗须先倒计时的秒数，防误触。 */
const val DANGER_CONFIRM_SECONDS = 3

/**
 * 每次 [key] 变化（如弹窗打开）即重开一轮 [seconds] 秒倒计时；返回剩余秒数（0 即可点确认）。
 */
@Composable
fun rememberConfirmCountdown(seconds: Int = DANGER_CONFIRM_SECONDS, key: Any = Unit): Int {
    // Keying remember and LaunchedEffect on the same key means a new key resets the count to
    // seconds and restarts the ticking loop together.
    val remaining = remember(key) { mutableIntStateOf(seconds) }
    LaunchedEffect(key) {
        // With seconds = 3 the count goes 3, 2, 1, 0 about one second apart, and then the loop
        // ends.
        while (remaining.intValue > 0) {
            delay(1000)
            remaining.intValue--
        }
    }
    return remaining.intValue
}

/**
 * 带强制倒计时冷却的高风险操作弹窗：“取消”立即可点；确认须先等满 [seconds] 秒，
 * 倒计时期间正文下方显示剩余秒数的脚注。
 */
@Composable
fun DangerConfirmDialog(
    title: String,
    message: String,
    confirmLabel: String,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
    seconds: Int = DANGER_CONFIRM_SECONDS,
) {
    // Because the title is the key, a dialog shown with a different title starts a fresh
    // countdown.
    val remain = rememberConfirmCountdown(seconds, key = title)
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column {
                Text(message)
                // The footnote and its spacer show only while counting, so they vanish once remain
                // reaches 0.
                if (remain > 0) {
                    Spacer(Modifier.height(10.dp))
                    Text(
                        "为防误触，$remain 秒后才可确认。",
                        style = MaterialTheme.typography.labelSmall,
                        color = MutedInk,
                    )
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onConfirm, enabled = remain == 0) {
                // With confirmLabel "删除" and 2 seconds left, the button reads "删除（2）" in MutedInk;
                // at 0 it shows the bare label in Danger.
                Text(
                    if (remain > 0) "$confirmLabel（$remain）" else confirmLabel,
                    color = if (remain == 0) Danger else MutedInk,
                )
            }
        },
        dismissButton = {
            // 强制倒计时只拦“确认”，“取消”永远立即可点
            TextButton(onClick = onDismiss, enabled = true) { Text("取消") }
        },
    )
}
