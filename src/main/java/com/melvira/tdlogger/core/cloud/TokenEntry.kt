package com.melvira.tdlogger.core.cloud

/** One cached login token (see [TokenCache]). */
data class TokenEntry(
    val token: String,
    /** Absolute expiry, epoch-millis (see [TokenCache.expiresAt]). */
    val expiresAt: Long,
    /** The account this token belongs to (login username). */
    val username: String,
)
