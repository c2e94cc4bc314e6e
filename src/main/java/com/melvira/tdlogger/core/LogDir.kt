package com.melvira.tdlogger.core

/** 一条日志的方向。 */
enum class LogDir { TX, RX, INFO, ERROR }
