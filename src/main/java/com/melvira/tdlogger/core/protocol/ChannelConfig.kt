package com.melvira.tdlogger.core.protocol

/**
 * Kanal ayarı: şifre + framing.
 * Şifre boş değilse önek [PREFIX] + şifre olur.
 */
data class ChannelConfig(
    val password: String = "",
    val framed: Boolean = false,
) {
    companion object {
        const val PREFIX = "`}])^_^([{`"
        val DIRECT = ChannelConfig(password = "", framed = false)
    }

    /**
     * Whitespace-only counts as blank and adds nothing; otherwise PREFIX precedes the unchanged
     * password.
     */
    val passwordPrefix: String
        get() = if (password.isBlank()) "" else PREFIX + password
}
