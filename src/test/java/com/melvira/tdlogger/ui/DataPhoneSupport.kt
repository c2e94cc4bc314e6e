package com.melvira.tdlogger.ui

import com.melvira.tdlogger.host.Phone

/** The started phone past the consent, connected over the debug TCP link to the simulated logger on [port]. */
internal fun connectedPhone(port: Int): Phone {
    val phone = Phone.start()
    phone.tap("我已阅读并同意隐私政策")
    phone.tap("同意并进入")
    phone.tap("新建连接")
    phone.type("主机", "127.0.0.1")
    phone.type("端口", port.toString())
    phone.tap("连接")
    check(phone.waitFor("终端")) { "no main screen: ${phone.texts()}" }
    return phone
}

/** Polls (real time and frames) until a text on screen holds [text]; false after [ms]. */
internal fun Phone.waitFor(text: String, ms: Long = 15_000): Boolean {
    val end = System.currentTimeMillis() + ms
    while (System.currentTimeMillis() < end) {
        if (texts().any { it.contains(text) }) return true
        pause(100)
    }
    System.err.println("waited for '$text' on: ${texts()}")
    return false
}
