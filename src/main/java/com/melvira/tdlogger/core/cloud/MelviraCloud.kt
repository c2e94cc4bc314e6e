/*
 * Sends a login request to the data cloud platform and turns the reply into a token result or a
 * typed error. login runs on the IO dispatcher and makes a fresh nonce. loginBody appends that
 * nonce to the password, the fixed clientId and the trimmed account, and encrypts each with
 * aesEcbBase64. The JSON is posted, and the status and body text go to parseLoginResponse. The JWT
 * helpers read sub and exp from a token offline, and the base address, MQTT host and port are read
 * from system properties once, when the object is first initialised.
 */
package com.melvira.tdlogger.core.cloud

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Melvira 数据云平台登录:密码、clientId 与账号都以 AES/ECB/PKCS5 加密后出站,每次请求携带一个 nonce。
 */
object MelviraCloud {
    // 三处地址均可由同名系统属性改指（测试与演示指向本机的替身）。
    val BASE: String = System.getProperty("tdlogger.cloud.base") ?: "https://www.truwelcloud.com"
    val MQTT_HOST: String = System.getProperty("tdlogger.mqtt.host") ?: "www.truwelcloud.com"
    /**
     * A property that is not a valid integer falls back to 18383, just like an absent one.
     */
    val MQTT_PORT: Int = System.getProperty("tdlogger.mqtt.port")?.toIntOrNull() ?: 18383

    /**
     * expireSeconds is null whenever data.expire is missing or not positive.
     */
    data class LoginResult(val token: String, val expireSeconds: Int?)

    class MelviraLoginError(message: String, val kind: Kind) : Exception(message) {
        /**
         * NETWORK marks IOExceptions during login, AUTH marks platform codes 400 to 599, SERVER
         * marks other non-200 codes, and MALFORMED marks non-JSON replies or a missing token.
         */
        enum class Kind { NETWORK, AUTH, SERVER, MALFORMED }
    }

    /** AES/ECB/PKCS5Padding 密钥,其 UTF-8 字节即算法 key（占位，需替换为实际密钥；须 16 字节） */
    const val AES_KEY = "0000000000000000"

    /** 固定的登录 clientId,与当次 nonce 拼接后加密放进登录体 */
    const val LOGIN_CLIENT_ID = "desktopApp"

    // 模拟浏览器 UA:前置 nginx 对不像浏览器的 User-Agent 返回 404
    const val BROWSER_UA =
        "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36"

    /**
     * Encrypts the UTF-8 bytes of plain and Base64-encodes the result, creating a new Cipher on
     * each call. The key's UTF-8 byte length must be a valid AES key size, or init throws.
     */
    fun aesEcbBase64(plain: String, key: String = AES_KEY): String {
        val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key.toByteArray(Charsets.UTF_8), "AES"))
        return Base64Codec.encode(cipher.doFinal(plain.toByteArray(Charsets.UTF_8)))
    }

    /**
     * 生成 nonce:毫秒时间戳 + `_` + 逐字节格式化后拼接的随机串。[now]/[random] 可注入。
     */
    fun makeNonce(now: Long = System.currentTimeMillis(), random: ByteArray = ByteArray(8).also { SecureRandom().nextBytes(it) }): String =
        "${now}_${random.joinToString("") { "%02x".format(it) }}"

    /**
     * 账号字段名:含 `@` 用邮箱登录,否则用户名。
     */
    fun accountField(username: String): String =
        if (username.trim().contains('@')) "email" else "userName"

    /**
     * 组装加密登录 body:密码 = `AES(密码 + nonce)`、clientId = `AES("desktopApp" + nonce)`、code = `""`、
     * uuid = `""`,账号 = `AES(账号 + nonce)`,字段名由 [accountField] 决定。
     */
    fun loginBody(username: String, password: String, nonce: String): String {
        // Trimming first makes the field choice and the encrypted account use the same text, so "
        // a@b " selects email and encrypts "a@b" plus the nonce.
        val u = username.trim()
        val field = accountField(u)
        return JSONObject()
            .put("password", aesEcbBase64(password + nonce))
            .put("clientId", aesEcbBase64(LOGIN_CLIENT_ID + nonce))
            .put("code", "")
            .put("uuid", "")
            .put(field, aesEcbBase64(u + nonce))
            .toString()
    }

    /**
     * 从 JWT payload 解出 `sub`,解析失败或为空返 null。**不校验签名**。
     */
    fun decodeJwtSubject(token: String): String? {
        val parts = token.split('.')
        // Anything other than exactly three dot-separated parts returns null before any decoding.
        if (parts.size != 3) return null
        return runCatching {
            val payload = Base64Codec.decodeToString(parts[1])
            // Decoding or JSON failures are caught by runCatching and become null, and a
            // whitespace-only sub also yields null.
            JSONObject(payload).optString("sub", "").trim().takeIf { it.isNotEmpty() }
        }.getOrNull()
    }

    /**
     * 从 JWT payload 解出 `exp`(Unix **秒**)并转毫秒。解析失败或无 exp 返 null。
     */
    fun decodeJwtExpMs(token: String): Long? {
        val parts = token.split('.')
        if (parts.size != 3) return null
        return runCatching {
            val payload = Base64Codec.decodeToString(parts[1])
            val expSec = JSONObject(payload).optLong("exp", 0L)
            // An exp that is absent, zero or negative gives null, while exp 1000 becomes 1000000
            // ms.
            if (expSec > 0) expSec * 1000 else null
        }.getOrNull()
    }

    /**
     * 解析登录响应(通用 {code,msg,data}):code 非 200 抛错,否则取 data.token。[status] 用于错误信息。
     */
    fun parseLoginResponse(status: Int, text: String): LoginResult {
        // A body that does not parse as a JSON object is MALFORMED, and HTTP 404 gets its own
        // message about the User-Agent check.
        val root = runCatching { JSONObject(text) }.getOrNull()
            ?: throw MelviraLoginError(
                if (status == 404)
                    "数据云平台登录返回的不是 JSON（HTTP 404）：本站前置 nginx 对「不像浏览器的 User-Agent」一律 404，请检查请求头。"
                else "数据云平台登录返回的不是 JSON（HTTP $status",
                MelviraLoginError.Kind.MALFORMED
            )
        // A missing code reads as 0, so it counts as a failure.
        val code = root.optInt("code", 0)
        val msg = root.optString("msg", "")
        if (code != 200) {
            // 命中时附上时钟提示,避免被误判成账号密码错。
            val hint = if (msg.contains("时间戳")) "⚠ 这是平台在比对请求里的时间戳：请在系统设置里打开「自动设置时间」后重试。" else ""
            // For example, code 401 and code 500 both fall in 400..599 and are AUTH, while code 0
            // or 600 is SERVER with status and msg (or code) in the message.
            val kind = if (code in 400..599) MelviraLoginError.Kind.AUTH else MelviraLoginError.Kind.SERVER
            val message = if (kind == MelviraLoginError.Kind.AUTH)
                "${msg.ifEmpty { "HTTP $status" }}${hint}账号须与网页端登录时填写的完全一致（用户名或邮箱）。"
            else
                "$status${msg.ifEmpty { "code=$code" }}"
            throw MelviraLoginError(message, kind)
        }
        val data = root.optJSONObject("data")
        val token = data?.optString("token", "") ?: ""
        // A 200 reply without data, or with an empty token, is still rejected as MALFORMED.
        if (token.isEmpty()) throw MelviraLoginError("", MelviraLoginError.Kind.MALFORMED)
        val expire = data?.optInt("expire", 0) ?: 0
        return LoginResult(token, if (expire > 0) expire else null)
    }

    /** 登录调用,挂起运行于 IO,不阻塞 UI。网络失败抛 [MelviraLoginError]。[base] 默认正式地址,可注入 */
    suspend fun login(username: String, password: String, base: String = BASE): LoginResult =
        withContext(Dispatchers.IO) {
            val url = URL("$base/api/user/login")
            // A new nonce per call makes each body's ciphertexts differ even for identical
            // credentials.
            val nonce = makeNonce()
            val bodyBytes = loginBody(username, password, nonce).toByteArray(Charsets.UTF_8)
            val conn = (url.openConnection() as HttpURLConnection)
            try {
                conn.requestMethod = "POST"
                conn.connectTimeout = 15_000
                conn.readTimeout = 20_000
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8")
                conn.setRequestProperty("User-Agent", BROWSER_UA)
                // Referer 设为源站根路径
                conn.setRequestProperty("Referer", "$base/")
                conn.outputStream.use { it.write(bodyBytes) }
                // responseCode blocks until the server answers, bounded by the 15 s connect and 20
                // s read timeouts.
                val code = conn.responseCode
                // Non-2xx bodies are read from errorStream, which may be null. In that case text
                // is empty and parsing reports MALFORMED.
                val text = (if (code in 200..299) conn.inputStream else conn.errorStream)
                    ?.use { it.readBytes().toString(Charsets.UTF_8) } ?: ""
                parseLoginResponse(code, text)
            } catch (e: IOException) {
                throw MelviraLoginError("$url${e.message ?: e.javaClass.simpleName}", MelviraLoginError.Kind.NETWORK)
            } finally {
                // disconnect runs on every path, and any exception it throws is discarded so it
                // cannot replace the result or the original error.
                runCatching { conn.disconnect() }
            }
        }
}
