/*
 * Fetches a firmware index and firmware images over HTTP from the servers StaticHost supplies,
 * running on the IO dispatcher. loadIndex races the servers through fetchIndex and writes the raw
 * JSON of a successful index to app storage. When fetching fails, it falls back to that stored
 * copy through cached. download tries the hosts from StaticHost.hosts() in turn, while fetchBytes
 * streams one image, bounds its size and checks it against the size and sha256 in the index entry.
 */
package com.melvira.tdlogger.core.firmware

import android.content.Context
import com.melvira.tdlogger.core.log.AppLog
import com.melvira.tdlogger.core.net.StaticHost
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 服务器上的固件清单与固件包：都从 StaticHost 给出的服务器取，
 * 清单拿不到时回退到上次缓存的。
 */
object FirmwareRepo {

    /** 主域。 */
    const val BASE_URL: String = "https://fw.device-vendor.example"

    private const val INDEX_PATH = "/firmware/index.json"
    private const val TIMEOUT_MS = 12_000
    /**
     * Passed to get as maxBytes when the index body is fetched.
     */
    private const val MAX_INDEX_BYTES = 512 * 1024
    private const val MAX_FIRMWARE_BYTES = 16 * 1024 * 1024 // 固件包上限

    /** 请求用的 User-Agent。 */
    private const val UA = "Mozilla/5.0 (Linux; Android 12) TDLogger/1.0"

    /** 上次缓存的清单——没网时还能告诉你「上次查到的版本」。 */
    private fun indexFile(context: Context) = File(context.filesDir, "firmware/index.json")

    /**
     * Returns null when the file is absent, contains U+FFFD, cannot be read, or
     * FirmwareIndex.parse returns null or throws.
     */
    suspend fun cached(context: Context): FirmwareIndex? = withContext(Dispatchers.IO) {
        val file = indexFile(context)
        if (!file.exists()) return@withContext null
        // 缓存里带乱码就当没有；读或解析出错也当没有。
        runCatching { file.readText().let { if (garbled(it)) null else FirmwareIndex.parse(it) } }.getOrNull()
    }

    /**
     * 拉清单：成功=最新；失败=回退缓存（日志里注明这是「上次查到的」）；再失败=真没有。
     * 绝不因为网络挂就抛异常到界面。
     */
    suspend fun loadIndex(context: Context, silent: Boolean = false): Result<FirmwareIndex> =
        withContext(Dispatchers.IO) {
            // Any failure from fetchIndex is kept here, including no server giving a usable index,
            // so its message can be reported if the cache also misses.
            val fetched = runCatching { fetchIndex() }
            fetched.getOrNull()?.let { (index, rawJson) ->
                // 成功的原文才入缓存；写缓存失败不影响结果。
                runCatching {
                    // Creates the firmware directory first; runCatching swallows a write failure
                    // and the fresh index is still returned.
                    indexFile(context).also { it.parentFile?.mkdirs() }.writeText(rawJson)
                }
                return@withContext Result.success(index)
            }
            // Fallback order is network, then cache, then failure; silent only suppresses the log
            // lines and never changes the result.
            cached(context)?.let { cachedIndex ->
                if (!silent) AppLog.warn("固件", "取不到固件清单，用上次缓存的（${cachedIndex.generatedAt}）")
                return@withContext Result.success(cachedIndex)
            }
            // When the exception has no message, the fixed text is used and becomes the failure's
            // message.
            val why = fetched.exceptionOrNull()?.message ?: "取不到固件清单"
            if (!silent) AppLog.warn("固件", "取不到固件清单：$why")
            Result.failure(IllegalStateException(why))
        }

    /** 返回清单与它的原文（缓存存的是原文）。没有一台服务器给出可用清单时抛异常。 */
    private suspend fun fetchIndex(): Pair<FirmwareIndex, String> =
        StaticHost.race({ host ->
            val text = get("$host$INDEX_PATH", MAX_INDEX_BYTES)
            // This runs before parsing, so a mis-decoded body fails with its own message rather
            // than a parse error.
            if (garbled(text)) {
                throw IllegalStateException("清单里有乱码（编码不对）")
            }
            val index = FirmwareIndex.parse(text)
                ?: throw IllegalStateException("清单格式不对（没有 models）")
            index to text
        }) ?: throw IllegalStateException("两台服务器都没给出可用的固件清单")

    /** 出现替换字符（U+FFFD）= 按 UTF-8 解码失败，编码不对。 */
    internal fun garbled(text: String): Boolean = text.indexOf('\uFFFD') >= 0

    /**
     * 下载固件整包：依次试各台服务器，返回第一份通过大小与 sha256 校验的字节。
     */
    suspend fun download(
        version: FirmwareVersion,
        onProgress: (done: Long, total: Long) -> Unit = { _, _ -> },
    ): Result<ByteArray> = withContext(Dispatchers.IO) {
        // 依次试每台服务器，一台失败就换下一台。
        var lastError: Throwable? = null
        // lastError holds only the most recent failure, so the returned error describes the last
        // host tried.
        for (host in StaticHost.hosts()) {
            val r = runCatching { fetchBytes(host, version, onProgress) }
            r.getOrNull()?.let { return@withContext Result.success(it) }
            r.exceptionOrNull()?.let {
                AppLog.warn("固件", "$host 取 ${version.file} 失败：${it.message}")
                lastError = it
            }
        }
        Result.failure(lastError ?: IllegalStateException("取不到固件 ${version.file}"))
    }

    private fun fetchBytes(
        host: String,
        version: FirmwareVersion,
        onProgress: (done: Long, total: Long) -> Unit,
    ): ByteArray {
        // Leading slashes are stripped, so "/a.bin" and "a.bin" both give host/firmware/a.bin.
        val url = "$host/firmware/${version.file.trimStart('/')}"
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = TIMEOUT_MS
            readTimeout = 30_000 // 整包比清单大，给足读超时，但别无限
            setRequestProperty("User-Agent", UA)
        }
        try {
            val code = conn.responseCode
            if (code !in 200..299) throw IllegalStateException("服务器返回 HTTP $code")
            var total = conn.contentLengthLong
            // Only a declared length is checked here; a missing length reads as -1 and falls
            // through to the running check in the loop.
            if (total > MAX_FIRMWARE_BYTES) {
                throw IllegalStateException("文件 ${total / 1024} KB 超出升级协议上限")
            }
            // Without a Content-Length, the index's size is used for progress and buffer sizing.
            // If that size is also 0, total stays non-positive and the buffer starts at 8192
            // bytes.
            if (total <= 0) total = version.size
            val out = ByteArrayOutputStream(if (total > 0) total.toInt() else 8192)
            conn.inputStream.use { input ->
                val buf = ByteArray(16 * 1024)
                var done = 0L
                while (true) {
                    val n = input.read(buf)
                    if (n <= 0) break
                    out.write(buf, 0, n)
                    done += n
                    // The check comes after the write, so at most one extra 16 KB chunk is held in
                    // memory before the throw.
                    if (done > MAX_FIRMWARE_BYTES) {
                        // 没有 Content-Length 时靠这道闸限住读入量。
                        throw IllegalStateException("下载内容超出上限")
                    }
                    // Called on the IO thread after every chunk, with total as settled above,
                    // which may be zero or negative.
                    onProgress(done, total)
                }
            }
            val bytes = out.toByteArray()
            if (bytes.isEmpty()) throw IllegalStateException("下载到的是空文件")
            // 清单自己的字段来对账：大小对不上说明换了文件，sha256 对不上说明传输里被改。
            if (version.size > 0 && bytes.size.toLong() != version.size) {
                throw IllegalStateException("文件大小不对：清单写 ${version.size} 字节，实际 ${bytes.size} 字节")
            }
            // A blank sha256 skips the hash check, just as a size of 0 skips the size check.
            // sha256Of returns lowercase hex, so the case-insensitive compare also accepts an
            // uppercase digest.
            if (version.sha256.isNotBlank() && !sha256Of(bytes).equals(version.sha256, ignoreCase = true)) {
                throw IllegalStateException("校验不通过（sha256 不一致），文件可能在传输中被改动")
            }
            return bytes
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Returns 64 lowercase hex characters, two per digest byte.
     */
    fun sha256Of(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /**
     * Reads the whole body as UTF-8 text before the length check; any non-2xx status throws with
     * its code.
     */
    internal fun get(urlStr: String, maxBytes: Int): String {
        val conn = (URL(urlStr).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = TIMEOUT_MS
            readTimeout = TIMEOUT_MS
            setRequestProperty("User-Agent", UA)
        }
        try {
            val code = conn.responseCode
            if (code !in 200..299) throw IllegalStateException("HTTP $code")
            val text = conn.inputStream.bufferedReader().use { it.readText() }
            if (text.length > maxBytes) throw IllegalStateException("返回内容过大")
            return text
        } finally {
            conn.disconnect()
        }
    }
}
