package com.melvira.tdlogger.core.transport

import com.hoho.android.usbserial.driver.UsbSerialPort

/** 在协程中运行串口读循环。 */
internal suspend fun runReadLoop(transport: UsbSerialTransport, port: UsbSerialPort) =
    transport.readLoop(port)
