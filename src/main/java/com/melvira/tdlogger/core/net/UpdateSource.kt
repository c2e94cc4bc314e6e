/*
 * Lists the update-source choices and maps each one to its ordered candidate hosts, which
 * StaticHost.hosts reads through sourceProvider.
 */
package com.melvira.tdlogger.core.net

/**
 * 更新源选项，默认 AUTO。
 *
 * - **AUTO**：阿里云与腾讯云并发竞速，阿里云首选，腾讯云兜底。
 * - **ALIYUN / TENCENT**：只使用对应的单一源。
 *
 * [label] 为 UI 展示名；[hosts] 为该选项下的候选源。
 */
enum class UpdateSource(val label: String) {
    AUTO("自动"),
    ALIYUN("阿里云"),
    TENCENT("腾讯云");

    /** 该选项下参与竞速的候选源（按优先序）。 */
    fun hosts(): List<String> = when (this) {
        AUTO -> StaticHost.ALL
        ALIYUN -> listOf(StaticHost.PRIMARY)
        TENCENT -> listOf(StaticHost.FALLBACK)
    }

    companion object {
        /**
         * A null or unknown name, such as a missing stored preference, resolves to AUTO.
         */
        fun of(name: String?): UpdateSource = entries.firstOrNull { it.name == name } ?: AUTO
    }
}
