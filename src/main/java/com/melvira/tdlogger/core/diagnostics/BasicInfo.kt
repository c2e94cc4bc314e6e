package com.melvira.tdlogger.core.diagnostics

/**
 * Basic environment data.
 */
data class BasicInfo(
    val generatedAt: String,
    val versionName: String,
    val versionCode: Long,
    val packageName: String,
    val android: String,
    val sdk: Int,
    val vendor: String,
    val model: String,
    val link: String,
    val linkDetail: String,
)
