/*
 * Passes the whole array to the port's write in one call, without splitting it.
 */
package com.melvira.tdlogger.core.transport

import com.hoho.android.usbserial.driver.UsbSerialPort

/** 同步整帧写入，超时 5 秒。 */
internal suspend fun writeData(usbPort: UsbSerialPort, data: ByteArray) {
    usbPort.write(data, 5_000)
}
