package com.melvira.tdlogger.ui

/**
 * Exactly two values, so a when expression must cover both.
 */
private enum class FirmwareSource { SERVER, LOCAL }
