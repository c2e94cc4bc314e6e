// Stand-in for the data cloud's sign-in (POST {tdlogger.cloud.base}/api/user/login, see MelviraCloud): decrypts
// the AES/ECB fields with MelviraCloud.AES_KEY, strips the nonce, checks its own account and issues a JWT-shaped token.
@file:JvmName("CloudSignInMain")

package com.melvira.tdlogger.host.cloud

import com.melvira.tdlogger.core.cloud.MelviraCloud
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

/**
 * 云平台登录替身：账号 [user]/[password]；令牌有效 [ttlSeconds] 秒（`expire` 与 JWT `exp` 一致）。
 * 请求里的 nonce（`<毫秒>_<hex>`）与本机时钟相差超过 5 分钟时按时间戳错误拒绝。
 */
class CloudSignIn(
    port: Int = DEFAULT_PORT,
    val user: String = "demo",
    val password: String = "demo1234",
    private val ttlSeconds: Int = 12 * 3600,
    private val clock: () -> Long = System::currentTimeMillis,
) : Closeable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val secret = ByteArray(32).also { SecureRandom().nextBytes(it) }

    val port: Int get() = server.address.port

    init {
        server.createContext("/api/user/login") { handle(it) }
        server.start()
    }

    private fun handle(ex: HttpExchange) {
        val (status, body) = when {
            ex.requestMethod != "POST" -> 405 to reply(405, "method not allowed")
            // 前置 nginx 对不像浏览器的 User-Agent 一律 404
            ex.requestHeaders.getFirst("User-Agent")?.startsWith("Mozilla/") != true -> 404 to "<html><body>404 Not Found</body></html>"
            else -> 200 to (runCatching { login(JSONObject(String(ex.requestBody.readBytes(), Charsets.UTF_8))) }
                .getOrElse { reply(400, "请求无法解析") })
        }
        val bytes = body.toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json;charset=UTF-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun login(req: JSONObject): String {
        val nonce = decrypt(req.getString("clientId")).removePrefix(MelviraCloud.LOGIN_CLIENT_ID)
        val stamp = NONCE.matchEntire(nonce)?.groupValues?.get(1)?.toLong() ?: return reply(400, "clientId 无效")
        if (kotlin.math.abs(clock() - stamp) > SKEW_MS) return reply(401, "请求时间戳与服务器时间相差过大")
        val account = decrypt(req.optString("userName").ifEmpty { req.getString("email") })
        val pass = decrypt(req.getString("password"))
        if (!account.endsWith(nonce) || !pass.endsWith(nonce)) return reply(400, "请求签名不一致")
        if (account.removeSuffix(nonce) != user || pass.removeSuffix(nonce) != password) return reply(401, "用户名或密码错误")
        val data = JSONObject().put("token", token(user, clock() / 1000 + ttlSeconds)).put("expire", ttlSeconds)
        return JSONObject().put("code", 200).put("msg", "操作成功").put("data", data).toString()
    }

    private fun decrypt(field: String): String {
        val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(MelviraCloud.AES_KEY.toByteArray(Charsets.UTF_8), "AES"))
        return String(cipher.doFinal(Base64.getDecoder().decode(field)), Charsets.UTF_8)
    }

    /** JWT 形令牌：header.payload.signature（HS256，密钥每次启动随机）。 */
    private fun token(sub: String, exp: Long): String {
        val b64 = Base64.getUrlEncoder().withoutPadding()
        val head = b64.encodeToString("""{"alg":"HS256","typ":"JWT"}""".toByteArray())
        val payload = b64.encodeToString(JSONObject().put("sub", sub).put("exp", exp).toString().toByteArray())
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret, "HmacSHA256")) }
        return "$head.$payload." + b64.encodeToString(mac.doFinal("$head.$payload".toByteArray()))
    }

    private fun reply(code: Int, msg: String) = JSONObject().put("code", code).put("msg", msg).toString()

    override fun close() = server.stop(0)

    companion object {
        const val DEFAULT_PORT = 18080
        private const val SKEW_MS = 5 * 60 * 1000L
        private val NONCE = Regex("(\\d+)_[0-9a-f]+")
    }
}

/** 参数 `key=value`：`port=18080`、`user=demo`、`password=demo1234`、`ttl=43200`（秒）。 */
fun main(args: Array<String>) {
    val opts = args.associate { it.substringBefore('=') to it.substringAfter('=', "") }
    val server = CloudSignIn(
        opts["port"]?.toInt() ?: CloudSignIn.DEFAULT_PORT,
        opts["user"] ?: "demo",
        opts["password"] ?: "demo1234",
        opts["ttl"]?.toInt() ?: 12 * 3600,
    )
    println("云平台登录替身：http://127.0.0.1:${server.port}/api/user/login · 账号 ${server.user}")
    Thread.currentThread().join()
}
