package com.melvira.tdlogger.ui

import com.melvira.tdlogger.host.Phone
import androidx.compose.ui.semantics.SemanticsProperties

/** Polls the screen (real time and frames, bounded) until some text holds [text] — or none does when ![present]. */
internal fun Phone.waitFor(text: String, ms: Long = 15_000, present: Boolean = true): Boolean {
    var left = ms
    while (texts().any { it.contains(text) } != present) {
        check(left > 0) { "'$text' ${if (present) "never showed" else "never went"}: ${texts()}" }
        pause(100)
        left -= 100
    }
    return true
}

/** The started phone past the consent, connected over the debug TCP link to the simulated logger on [port]. */
internal fun connectedPhone(port: Int): Phone = Phone.start().apply { enterAndConnect(port) }

/** The start: consent, then the debug TCP connection typed into 新建连接, up to the main screen. */
internal fun Phone.enterAndConnect(port: Int) {
    tap("我已阅读并同意隐私政策")
    tap("同意并进入")
    connectTcp(port)
}

/** The start over USB: consent, then the adapter's row in 新建连接 with its permission allowed, up to the read status. */
internal fun Phone.enterAndConnectUsb() {
    tap("我已阅读并同意隐私政策")
    tap("同意并进入")
    tap("新建连接")
    tap("连接@1")
    answerPermissions(true)
    waitFor("已读取 13 项设备状态")
}

internal fun Phone.connectTcp(port: Int) {
    tap("新建连接")
    type("主机", "127.0.0.1")
    type("端口", port.toString())
    tap("连接")
    waitFor("已连接")
}

/** Scrolls the screen's list from its top until [text] sits inside it, as a user looks for a button, then taps it. */
internal fun Phone.reach(text: String) {
    scroll(-10_000f)
    repeat(20) {
        val list = list()!!.boundsInRoot
        val node = runCatching { find(text) }.getOrNull()
        if (node != null && list.contains(node.boundsInRoot.center)) {
            var left = 10_000L
            while (find(text).config.contains(SemanticsProperties.Disabled) && left > 0) { pause(100); left -= 100 }
            return tap(text)
        }
        scroll(400f)
    }
    error("'$text' not reached")
}
