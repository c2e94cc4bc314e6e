/*
 * Converts exceptions into short Chinese messages for the user, and tells whether an exception
 * came from cancellation by checking only the exception and its direct cause. errorText uses the
 * first rule that matches the exception type or the message text (the English words are matched
 * ignoring case). If nothing matches, it returns the raw message, or the class name when the
 * message is empty.
 */
package com.melvira.tdlogger.ui

import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.CancellationException

/** 异常是否由取消引起 */
fun isCancelled(e: Throwable): Boolean =
    e is CancellationException || e.cause is CancellationException

/** 把异常转成用户可读的提示；超时、蓝牙、USB 类错误附带简短的原始信息 */
fun errorText(e: Throwable): String {
    val raw = e.message?.trim().orEmpty()
    val detail = raw.takeIf { it.isNotEmpty() && it.length <= 80 }
    return when {
        // The first match wins. For example, "USB read timeout" gets the timeout text, and its 16
        // characters are appended as detail because the message is 80 characters or fewer.
        e is SocketTimeoutException || raw.contains("timeout", true) || raw.contains("超时") ->
            appendDetail(detail, "设备无应答，等待超时")
        e is UnknownHostException -> "无法连接服务器，域名解析失败"
        e is ConnectException || raw.contains("Connection refused", true) ->
            "无法建立连接，目标端口未开放"
        raw.contains("Broken pipe", true) || raw.contains("Connection reset", true) ||
            raw.contains("reset by peer", true) || raw.contains("已断开", true) -> "连接已断开"
        raw.contains("No such file", true) || raw.contains("FileNotFound", true) -> "文件不存在"
        raw.contains("Permission denied", true) || raw.contains("EACCES", true) -> "没有访问权限"
        raw.contains("No space left", true) -> "存储空间不足"
        raw.contains("Bluetooth", true) || raw.contains("GATT", true) ->
            appendDetail(detail, "蓝牙通信失败")
        raw.contains("USB", true) -> appendDetail(detail, "USB 通信失败")
        raw.isNotEmpty() -> raw   // 其余情况原样返回消息
        else -> e.javaClass.simpleName
    }
}

private fun appendDetail(detail: String?, text: String): String =
    if (detail != null) "$text（$detail）" else text
