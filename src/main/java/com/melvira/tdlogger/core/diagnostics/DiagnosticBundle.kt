/*
 * Gathers app and device details, the AppLog run and crash logs, the current session's
 * send/receive log and the station device list, and packs them into one timestamped zip under
 * filesDir/diagnostics. build drives it in this order: prune old bundles, collect BasicInfo and
 * DeviceLine values, format traffic, redact the three log texts with AppLog.redact, then hand the
 * ordered map from sections to writeZip. sections, formatTraffic and writeZip take plain values,
 * so they can be called without a session.
 */
package com.melvira.tdlogger.core.diagnostics

import android.content.Context
import android.os.Build
import androidx.core.content.pm.PackageInfoCompat
import com.melvira.tdlogger.core.CollectorSession
import com.melvira.tdlogger.core.LogDir
import com.melvira.tdlogger.core.LogEntry
import com.melvira.tdlogger.core.log.AppLog
import com.melvira.tdlogger.data.DeviceChannel
import com.melvira.tdlogger.data.Station
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * 一键诊断包：把"设备上下文 + 运行日志 + 闪退记录 + 站点设备信息"打成一个 zip。
 *
 * zip 内容：
 *
 * - 1-基本信息.txt    APP 版本、包名、系统版本、设备型号、当前连接链路 + 链路诊断字符串
 * - 2-站点与设备.txt  站点与设备名、设备型号、通信链路信息
 * - 3-运行日志.txt    AppLog 运行日志
 * - 4-闪退记录.txt    AppLog 闪退文件全文
 * - 5-链路收发.txt    本次连接会话中"发送 / 接收"明细
 */
object DiagnosticBundle {

    private const val DIR = "diagnostics"
    private const val KEEP_BUNDLES = 5
    /** 链路收发区塞进 zip 的最近条数。 */
    const val MAX_TRAFFIC = 300

    /**
     * STAMP has no colons and goes into the zip file name. FULL_STAMP fills the generated-at line.
     * build formats the same Date with both, so the two always agree.
     */
    private val STAMP = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.CHINA)
    private val FULL_STAMP = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)

    // ---------- 纯函数：拼文本 ----------

    fun sections(
        info: BasicInfo,
        devices: List<DeviceLine>,
        appLog: String,
        crashLog: String,
        traffic: String,
    ): LinkedHashMap<String, String> = linkedMapOf(
        "1-基本信息.txt" to buildString {
            appendLine("生成时间  ${info.generatedAt}")
            appendLine("软件版本  ${info.versionName}（versionCode ${info.versionCode}）")
            appendLine("包名      ${info.packageName}")
            appendLine("系统      Android ${info.android}（API ${info.sdk}）")
            appendLine("机型      ${info.vendor} ${info.model}")
            appendLine("连接状态  ${info.link}")
            // The link diagnostics block and its blank separator line appear only when linkDetail
            // has non-blank text.
            if (info.linkDetail.isNotBlank()) {
                appendLine()
                appendLine("链路诊断：")
                appendLine(info.linkDetail)
            }
        },
        "2-站点与设备.txt" to if (devices.isEmpty()) {
            "目录里还没有登记设备。\n"
        } else buildString {
            appendLine("目录里共 ${devices.size} 台设备（不含密码，只记型号与链路）：")
            appendLine()
            for (d in devices) {
                appendLine("站点 ${d.station} / 设备 ${d.name}")
                // A blank endpoint drops the whole suffix. build passes a blank endpoint for MQTT
                // devices, so their lines show only model and channel.
                val endpoint = if (d.endpoint.isBlank()) "" else "  端点 ${d.endpoint}"
                appendLine("  型号 ${d.model}  链路 ${d.channel}$endpoint")
            }
        },
        "3-运行日志.txt" to (appLog.ifBlank { "本次运行还没有日志。\n" }),
        "4-闪退记录.txt" to (crashLog.ifBlank { "没有闪退记录。\n" }),
        "5-链路收发.txt" to traffic,
    )

    fun formatTraffic(entries: List<LogEntry>, limit: Int = MAX_TRAFFIC): String {
        if (entries.isEmpty()) return "本次连接还没有收发记录。\n"
        // takeLast keeps the last limit entries, which are the newest if the list is in time
        // order. For example, 450 entries with limit 300 gives the header "共 450 条，这里只带最近 300 条"
        // followed by entries 151 to 450.
        val shown = entries.takeLast(limit)
        return buildString {
            if (shown.size < entries.size) {
                appendLine("# 共 ${entries.size} 条，这里只带最近 ${shown.size} 条")
            } else {
                appendLine("# 共 ${shown.size} 条")
            }
            for (e in shown) {
                val arrow = when (e.dir) {
                    LogDir.TX -> "→"
                    LogDir.RX -> "←"
                    LogDir.INFO -> "·"
                    LogDir.ERROR -> "!"
                }
                // Binary entries are written as their hex form, and all others as text.
                val body = if (e.binary) e.hex else e.text
                appendLine("${e.time} $arrow $body")
            }
        }
    }

    fun writeZip(entries: Map<String, String>, dest: File) {
        dest.parentFile?.mkdirs()
        // use closes the stream even if a write throws. Entries go into the zip in the map's
        // iteration order, so sections' LinkedHashMap fixes their order.
        ZipOutputStream(dest.outputStream().buffered()).use { zos ->
            for ((name, text) in entries) {
                zos.putNextEntry(ZipEntry(name))
                zos.write(text.toByteArray(Charsets.UTF_8))
                zos.closeEntry()
            }
        }
    }

    // ---------- 收集 + 写盘 + 留存清理 ----------

    /** 收集上下文，写到 filesDir/diagnostics，返回 zip；旧包只留最近 [KEEP_BUNDLES] 份。 */
    fun build(context: Context, session: CollectorSession, stations: List<Station>): File {
        // A failed mkdirs is swallowed here and only shows up later, when writing the zip fails.
        val dir = File(context.filesDir, DIR).apply { runCatching { mkdirs() } }
        // 留存清理：只保留最近 KEEP_BUNDLES 份
        runCatching {
            // Pruning runs before the new zip exists, so drop(KEEP_BUNDLES - 1) keeps the 4 newest
            // files: with 7 files, 3 are deleted and 5 remain after writing. Every file in the
            // directory counts, not only zips.
            dir.listFiles()?.sortedByDescending { it.lastModified() }
                ?.drop(KEEP_BUNDLES - 1)
                ?.forEach { it.delete() }
        }

        val now = Date()
        val info = BasicInfo(
            generatedAt = FULL_STAMP.format(now),
            versionName = versionName(context),
            versionCode = versionCode(context),
            packageName = context.packageName,
            android = Build.VERSION.RELEASE.orEmpty(),
            sdk = Build.VERSION.SDK_INT,
            vendor = Build.MANUFACTURER.orEmpty(),
            model = Build.MODEL.orEmpty(),
            link = linkLine(session),
            linkDetail = session.linkDiagnostics,
        )
        val devices = buildList {
            for (s in stations) for (d in s.devices) {
                add(
                    DeviceLine(
                        station = s.name,
                        name = d.name,
                        model = d.model,
                        channel = d.config.channel.label,
                        endpoint = if (d.config.channel == DeviceChannel.MQTT) "" else d.config.endpoint,
                    )
                )
            }
        }

        val zip = File(dir, "TDLogger-诊断-${STAMP.format(now)}.zip")
        writeZip(
            sections(
                info = info,
                devices = devices,
                appLog = AppLog.redact(AppLog.dump()),
                crashLog = AppLog.redact(crashFileText()),
                traffic = AppLog.redact(formatTraffic(session.log.value)),
            ),
            zip,
        )
        return zip
    }

    // ---------- 上下文小工具 ----------

    private fun linkLine(session: CollectorSession): String {
        val state = session.state.value.name
        // With no transport, or no link kind label, the line is just "未连接". Otherwise it joins
        // link kind, state name and status.
        val kind = session.transport.value?.link?.kind?.label ?: return "未连接"
        return "$kind · $state · ${session.status.value}"
    }

    private fun versionName(context: Context): String =
        runCatching {
            @Suppress("DEPRECATION")
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        }.getOrNull().orEmpty().ifBlank { "未知" }

    private fun versionCode(context: Context): Long = runCatching {
        @Suppress("DEPRECATION")
        val pi = context.packageManager.getPackageInfo(context.packageName, 0)
        PackageInfoCompat.getLongVersionCode(pi)
    }.getOrDefault(0L)

    private fun crashFileText(): String =
        AppLog.crashFile()?.let { runCatching { it.readText() }.getOrNull() }?.trim().orEmpty()
}
