package com.melvira.tdlogger.core.protocol

/**
 * Channel settings: password + framing.
 * If the password is not empty, it becomes the prefix [PREFIX] + password.
 */
data class ChannelConfig(
    val password: String = "",
    val framed: Boolean = false,
    /** BLE 模块空闲时会推只含 0x00 的填充包；为 true 时会话在组包前丢掉这样的包。 */
    val stripIdleZeros: Boolean = false,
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
