package com.melvira.tdlogger.ui

import com.melvira.tdlogger.host.Phone

/** Accepts the consent and connects the app to the simulated logger on [port] over the debug TCP link. */
internal fun Phone.connectDebugTcp(port: Int) {
    tap("我已阅读并同意隐私政策")
    tap("同意并进入")
    tap("新建连接")
    type("主机", "127.0.0.1")
    type("端口", port.toString())
    tap("连接")
    waitFor("已连接")
}

/** Polls the screen (with real time passing) until some text holds [text]; fails after [ms]. */
internal fun Phone.waitFor(text: String, ms: Long = 10_000, present: Boolean = true) {
    var left = ms
    while (texts().any { it.contains(text) } != present) {
        check(left > 0) { "'$text' ${if (present) "never showed" else "never went"}: ${texts()}" }
        pause(100)
        left -= 100
    }
}
