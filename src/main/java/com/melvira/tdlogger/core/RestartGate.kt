/*
 * Counts down a busy window: hold publishes the seconds to a StateFlow, and a coroutine lowers it
 * once per second, then runs the optional callback. busy is true while the value is above zero.
 * Calling hold again, or clear, cancels the running countdown, and its callback never runs.
 */
package com.melvira.tdlogger.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 重启保护闸：hold 后 busy 为真，[remaining] 每秒递减，归零后 busy 解除。
 */
class RestartGate(private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)) {
    private val _remaining = MutableStateFlow(0)
    val remaining: StateFlow<Int> = _remaining.asStateFlow()
    val busy: Boolean get() = _remaining.value > 0

    private var job: Job? = null

    /** 启动 [seconds] 秒倒计时；每秒推送剩余数。结束时可选回调 [after]。 */
    fun hold(seconds: Int = STARTUP_SECONDS, after: (() -> Unit)? = null) {
        job?.cancel()
        // Set before launching so busy is true at once; zero or negative seconds skip the loop and
        // run after immediately.
        _remaining.value = seconds
        job = scope.launch {
            var n = seconds
            while (n > 0) {
                delay(1000L)
                n -= 1
                _remaining.value = n
            }
            after?.invoke()
        }
    }

    /** 立即清零。 */
    fun clear() {
        job?.cancel()
        job = null
        _remaining.value = 0
    }

    companion object {
        const val STARTUP_SECONDS = 15
    }
}
