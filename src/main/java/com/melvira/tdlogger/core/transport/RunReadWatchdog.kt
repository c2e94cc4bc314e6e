/*
 * Suspends while the transport's readWatchdog runs, and returns whatever it returns.
 */
package com.melvira.tdlogger.core.transport

internal suspend fun runReadWatchdog(transport: UsbSerialTransport) =
    transport.readWatchdog()
