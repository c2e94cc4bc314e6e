package com.melvira.tdlogger.core.log

/** 日志级别及其单字母标记。 */
enum class LogLevel(val mark: String) { INFO("I"), WARN("W"), ERROR("E") }
