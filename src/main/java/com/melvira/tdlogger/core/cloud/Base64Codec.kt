package com.melvira.tdlogger.core.cloud

import java.util.Base64

/** Base64：出站密文用标准字母表；JWT 段用 URL 安全字母表，可无填充。 */
object Base64Codec {
    fun encode(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)

    /** JWT payload 为 base64url 且常省略 `=`；标准字母表的串也按同一规则解。 */
    fun decodeToString(text: String): String {
        val url = text.trim().replace('+', '-').replace('/', '_').trimEnd('=')
        return String(Base64.getUrlDecoder().decode(url), Charsets.UTF_8)
    }
}
