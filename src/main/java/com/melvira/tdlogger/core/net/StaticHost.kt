/*
 * Fetches update data from every candidate host at once and decides whose result to keep. The
 * candidate list comes from the UpdateSource returned by sourceProvider, or from ALL when that
 * list is empty, and its first entry is the preferred host. race starts one IO fetch per host plus
 * a grace timer, and they all report into a single channel. The channel is read on the calling
 * coroutine, so the held backup result and the flags need no locking. Host addresses are read from
 * system properties on every access, so tests can redirect them before a call.
 */
package com.melvira.tdlogger.core.net

import com.melvira.tdlogger.core.log.AppLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 云端固定更新源地址。阿里云在前（优先），腾讯云兜底。
 */
object StaticHost {
    /** 两个地址可由 JVM 系统属性 tdlogger.host.primary / tdlogger.host.fallback 改指（测试指向 127.0.0.1）。 */
    val PRIMARY: String get() = System.getProperty("tdlogger.host.primary", "https://update.example")   // 阿里云（优先）
    val FALLBACK: String get() = System.getProperty("tdlogger.host.fallback", "http://203.0.113.10:8788")       // 腾讯云（兜底）

    /** 默认顺序；当前选项无候选源时 [hosts] 回落到此。 */
    val ALL: List<String> get() = listOf(PRIMARY, FALLBACK)

    /** 提供当前更新源选项；默认 [UpdateSource.AUTO]。 */
    @Volatile
    var sourceProvider: () -> UpdateSource = { UpdateSource.AUTO }

    /** 首选源的宽限窗（毫秒）：窗满后其他源的可用结果可直接采用。 */
    @Volatile
    internal var preferredGraceMs = 1500L

    /** 候选源：当前选项下的源，为空时用 [ALL]。 */
    fun hosts(): List<String> = sourceProvider().hosts().ifEmpty { ALL }

    /** 源地址的中文友好名；未知地址原样返回。 */
    fun label(host: String): String = when (host) {
        // Matching is against the current property values, so a redirected address still gets its
        // friendly label.
        PRIMARY -> "阿里云"
        FALLBACK -> "腾讯云"
        else -> host
    }

    /**
     * 并发竞速：所有候选源同时取数。
     *
     * 首选源（[hosts] 首个）的可用结果立即采用；其他源的可用结果先存为备选，
     * 仅当首选源失败或结果不可用、或宽限窗已到期后才直接采用。
     * 宽限窗到期时若已有备选即返回备选；所有源都已返回仍无可直接采用的结果时返回备选（可能为 null）。
     *
     * [fetch] 按源取数（在 IO 调度线程并发执行）；[usable] 判断结果是否可用（默认全部可用）；
     * [onResult] 对每个非空结果在协程内串行回调。取数失败或结果为空时记警告日志。
     */
    suspend fun <T : Any> race(
        fetch: suspend (String) -> T,
        usable: (T) -> Boolean = { true },
        onResult: (String, T) -> Unit = { _, _ -> },
    ): T? = coroutineScope {
        // hosts() never returns an empty list because it falls back to ALL, so first() below
        // always has an element.
        val ordered = hosts()                     // 用户优先序：第一个=首选
        val preferred = ordered.first()
        // Unlimited capacity lets every fetch and the timer send without suspending, even after
        // the loop has stopped reading.
        val results = Channel<Pair<String, Result<T>>?>(Channel.UNLIMITED)   // null 哨兵 = 宽限窗到期
        // runCatching turns an exception thrown by fetch into a failed Result, so one host's error
        // does not cancel the scope or the other fetches.
        val jobs = ordered.map { h -> launch(Dispatchers.IO) { results.send(h to runCatching { fetch(h) }) } }
        val tick = launch(Dispatchers.IO) { delay(preferredGraceMs); results.send(null) }
        var fallback: T? = null
        var graceOver = false            // 宽限窗已到期且尚无备选
        var preferredMissed = false      // 首选源失败或结果不可用
        var heard = 0                    // 已收结果：收满即返回
        try {
            // The timer's null is not counted in heard, so the loop runs until exactly one message
            // per host has arrived.
            while (heard < ordered.size) {
                val pair = results.receive()
                if (pair == null) {
                    if (fallback != null) return@coroutineScope fallback
                    graceOver = true
                    continue
                }
                val (host, outcome) = pair
                heard++
                val isPreferred = host == preferred
                val payload = outcome.getOrNull()
                if (payload == null) {
                    AppLog.warn("网络", "$host 取数失败：${outcome.exceptionOrNull()?.message ?: "未知错误"}")
                    if (isPreferred) preferredMissed = true
                    continue
                }
                // onResult sees every non-null payload, whether usable or not, before the
                // usability check.
                onResult(host, payload)
                if (!usable(payload)) {
                    if (isPreferred) preferredMissed = true
                    continue
                }
                // Example with hosts [A, B]: a usable B at 300 ms is held, and a usable A at 800
                // ms is returned. If the timer fires first at 1500 ms, the held B is returned at
                // once. If A fails, a later B is returned directly.
                if (!isPreferred && !graceOver && !preferredMissed) {
                    if (fallback == null) fallback = payload       // 非首选之可用结果：备选
                    continue
                }
                return@coroutineScope payload
            }
            // Reached when every host has replied and none was taken directly; this returns the
            // held non-preferred result, or null if there was none.
            fallback
        } finally {
            // Cancelling the remaining fetches and the timer lets coroutineScope finish without
            // waiting for slow hosts.
            tick.cancel(); jobs.forEach { it.cancel() }; results.close()
        }
    }
}
