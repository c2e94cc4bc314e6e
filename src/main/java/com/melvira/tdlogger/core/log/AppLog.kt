/*
 * Keeps a rolling in-memory log of at most 500 records, exposed as a StateFlow, and mirrors each
 * record to a small file in the app's "logs" directory through one background thread. install must
 * run first: it sets the directory, puts any earlier crash report at the top of the buffer, and
 * chains an uncaught-exception handler that writes a crash report. info, warn and error all go
 * through append, which masks secrets before the record reaches memory or disk. Until install sets
 * the directory, records stay in memory only and the file accessors return null.
 */
package com.melvira.tdlogger.core.log

import android.content.Context
import android.os.Build
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.system.exitProcess
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * 应用内滚动日志：内存环形缓冲 + 小文件落盘
 * + 未捕获异常处理（捕获后写入日志并在下次启动时展示给用户）。
 *
 * 记录内容中的密码/Token 一律打码。
 */
object AppLog {

    private const val MAX_RECORDS = 500
    /**
     * The size check happens before each append, so app.log can pass this limit by one record
     * before it is rotated.
     */
    private const val MAX_FILE_BYTES = 256 * 1024L
    private const val MAX_CRASH_BYTES = 128 * 1024L
    private const val FILE_NAME = "app.log"
    private const val OLD_FILE_NAME = "app.log.1"
    private const val CRASH_FILE = "crash.log"

    /**
     * The list is replaced on every change, never mutated, so each collector receives a complete
     * new snapshot.
     */
    private val _records = MutableStateFlow<List<LogRecord>>(emptyList())
    val records: StateFlow<List<LogRecord>> = _records.asStateFlow()

    @Volatile
    private var installed = false

    /**
     * Stays null until install; every disk operation checks it and quietly skips when it is null.
     */
    @Volatile
    private var logDir: File? = null

    // 单线程写盘：保证时间顺序、避免多线程并发写文件
    // （守护线程：不阻止进程退出）
    private val writer: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "AppLog").apply { isDaemon = true }
    }

    /**
     * Example: "password: abc123" matches with group 1 "password", and redact turns it into
     * "password=***".
     */
    private val SECRET_PAIR =
        Regex("(?i)(password|passwd|pwd|token|secret|密码|通讯密码)\\s*[=:：]\\s*\\S+")
    /**
     * Masks any run of 40 or more token-like characters, with up to two trailing '=', even when no
     * key name precedes it.
     */
    private val LONG_TOKEN = Regex("[A-Za-z0-9+/_.\\-]{40,}={0,2}")
    private val FULL_STAMP = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)

    /** 应用启动时调用一次：挂载未捕获异常处理，并把上次闪退记录展示出来。 */
    fun install(context: Context) {
        if (installed) return
        installed = true
        // A failed mkdirs is ignored; later file writes then fail inside their own runCatching.
        logDir = File(context.filesDir, "logs").also { runCatching { it.mkdirs() } }
        // This runs before the startup info line because it replaces the whole buffer, which would
        // otherwise drop that line.
        loadPreviousCrash()
        installCrashHandler(context)
        info("App", "软件启动 ${context.packageName}")
    }

    private fun installCrashHandler(context: Context) {
        // The earlier handler is kept so it still runs after the crash report is written; only
        // when none exists is the process killed here.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            runCatching { writeCrash(context, thread, error) }
            previous?.uncaughtException(thread, error)
                ?: run {
                    android.os.Process.killProcess(android.os.Process.myPid())
                    exitProcess(10)
                }
        }
    }

    private fun writeCrash(context: Context, thread: Thread, error: Throwable) {
        val dir = logDir ?: return
        val file = File(dir, CRASH_FILE)
        val buf = StringBuilder()
        buf.append("===== ").append(FULL_STAMP.format(Date())).append(" 闪退 =====\n")
        buf.append("版本 ").append(appVersion(context))
            .append(" · Android ").append(Build.VERSION.RELEASE)
            .append("(API ").append(Build.VERSION.SDK_INT).append(") · ")
            .append(Build.MANUFACTURER).append(' ').append(Build.MODEL).append('\n')
        buf.append("线程 ").append(thread.name).append('\n')
        // The stack trace is cut to 20,000 characters so one deep trace cannot fill the crash
        // file.
        buf.append(error.stackTraceToString().take(20_000)).append('\n')
        // 崩溃前的最近运行日志一并带上
        val recent = _records.value.takeLast(80)
        if (recent.isNotEmpty()) {
            buf.append("--- 闪退前的运行日志 ---\n")
            buf.append(recent.joinToString("\n") { it.format() }).append('\n')
        }
        runCatching {
            // Once the file passes 128 KiB it is deleted before this report is added, so older
            // reports are dropped as a group.
            if (file.length() > MAX_CRASH_BYTES) file.delete()
            file.appendText(buf.toString())
        }
    }

    /**
     * The crash file is not deleted here, so the same report appears on every launch until clear()
     * removes it.
     */
    private fun loadPreviousCrash() {
        val file = crashFile() ?: return
        val text = runCatching { file.readText() }.getOrNull()?.trim()
        if (text.isNullOrEmpty()) return
        _records.value = listOf(
            LogRecord(
                at = System.currentTimeMillis(),
                level = LogLevel.ERROR,
                tag = "崩溃",
                message = "上次运行闪退了，记录如下（可点「复制」发给技术支持）：\n" + text.take(12_000),
            ),
        )
    }

    private fun appVersion(context: Context): String = runCatching {
        @Suppress("DEPRECATION")
        context.packageManager.getPackageInfo(context.packageName, 0).versionName.toString()
    }.getOrDefault("未知")

    // ---- 记录 API ----

    fun info(tag: String, message: String) = append(LogLevel.INFO, tag, message, null)
    fun warn(tag: String, message: String) = append(LogLevel.WARN, tag, message, null)
    fun error(tag: String, message: String, cause: Throwable? = null) =
        append(LogLevel.ERROR, tag, message, cause)

    fun logFile(): File? = logDir?.let { File(it, FILE_NAME) }
    fun crashFile(): File? = logDir?.let { File(it, CRASH_FILE) }
    /**
     * Adds the sizes of the current and rotated files; a file that does not exist counts as 0
     * bytes.
     */
    fun fileBytes(): Long = (logFile()?.length() ?: 0L) + (logDir?.let { File(it, OLD_FILE_NAME).length() } ?: 0L)

    /** 清空全部日志（内存 + 运行日志文件 + 闪退记录）。 */
    fun clear() {
        // Memory is cleared at once, while file deletion is queued on the writer so it runs after
        // any writes already pending.
        _records.value = emptyList()
        writer.execute {
            val dir = logDir ?: return@execute
            runCatching { File(dir, FILE_NAME).delete() }
            runCatching { File(dir, OLD_FILE_NAME).delete() }
            runCatching { File(dir, CRASH_FILE).delete() }
        }
    }

    /** 当前内存缓冲全文。 */
    fun dump(onlyErrors: Boolean = false): String {
        val list = _records.value.let { if (onlyErrors) it.filter { r -> r.level == LogLevel.ERROR } else it }
        return if (list.isEmpty()) "" else list.joinToString("\n") { it.format() }
    }

    /** 把任意文本里的密码/令牌打码后返回。 */
    fun redact(text: String): String =
        text.replace(SECRET_PAIR) { "${it.groupValues[1]}=***" }
            .replace(LONG_TOKEN, "***")

    private fun append(level: LogLevel, tag: String, message: String, cause: Throwable?) {
        val full = buildString {
            append(message)
            if (cause != null) {
                // A null or blank exception message falls back to the exception's simple class
                // name.
                append(" · ").append(cause.message?.takeIf { it.isNotBlank() } ?: cause.javaClass.simpleName)
            }
        }
        val record = LogRecord(System.currentTimeMillis(), level, tag, redact(full))
        // update retries its compare-and-set, so records added at the same time are not lost; a
        // 501st record pushes out the oldest.
        _records.update { (it + record).takeLast(MAX_RECORDS) }
        writer.execute { write(record) }
    }

    private fun write(record: LogRecord) {
        val dir = logDir ?: return
        runCatching {
            val file = File(dir, FILE_NAME)
            // Example: a 262,150-byte app.log replaces app.log.1, and this record starts a new
            // app.log.
            if (file.length() > MAX_FILE_BYTES) {
                File(dir, OLD_FILE_NAME).delete()
                file.renameTo(File(dir, OLD_FILE_NAME))
            }
            file.appendText(record.format() + "\n")
        }
    }
}
