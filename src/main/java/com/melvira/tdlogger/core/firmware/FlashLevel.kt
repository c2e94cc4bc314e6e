/*
 * Severity of a flash status event: informational, warning or error.
 */
package com.melvira.tdlogger.core.firmware

enum class FlashLevel { INFO, WARN, ERROR }
