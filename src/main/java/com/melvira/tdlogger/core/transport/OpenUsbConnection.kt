/*
 * Opens the USB device, opens the serial port on that connection, applies the transport's line
 * parameters and sizes the driver's write buffer, then returns the connection. A null connection,
 * an open or parameter failure, or a port that is not a CommonUsbSerialPort ends the call with an
 * exception.
 */
package com.melvira.tdlogger.core.transport

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager

import com.hoho.android.usbserial.driver.CommonUsbSerialPort
import com.hoho.android.usbserial.driver.UsbSerialPort

import java.io.IOException

/**
 * 打开设备连接 + 打开串口 + 设参 + 设置整帧写缓冲。
 *
 * 打开设备、打开串口、设参失败或驱动不支持整帧写入时抛 [IOException]；
 * DTR/RTS/流控/清缓冲为尽力设置，失败忽略。
 */
@Throws(IOException::class)
internal suspend fun openUsbConnection(
    usbManager: UsbManager,
    device: UsbDevice,
    usbPort: UsbSerialPort,
    transport: UsbSerialTransport,
): UsbDeviceConnection {
    val connection = usbManager.openDevice(device)
        ?: throw IOException("无法打开 USB 设备，请拔下重新插入")
    usbPort.open(connection)
    usbPort.setParameters(
        transport.params.baudRate, transport.params.dataBits,
        transport.params.stopBits, transport.params.parity,
    )
    // 整帧写入需要可设置写缓冲大小的驱动
    val commonPort = usbPort as? CommonUsbSerialPort
        ?: throw IOException("该 USB 串口驱动不支持整帧写入（${usbPort.javaClass.simpleName}）")
    // The buffer size comes from UsbSerialTransport.WRITE_BUFFER_SIZE and is set before the
    // connection is returned.
    commonPort.setWriteBufferSize(UsbSerialTransport.WRITE_BUFFER_SIZE)
    // Each runCatching discards its failure, so a driver that rejects DTR, RTS, flow control or
    // purging still yields an open connection.
    runCatching { usbPort.setDTR(true) }
    runCatching { usbPort.setRTS(true) }
    runCatching { usbPort.setFlowControl(UsbSerialPort.FlowControl.NONE) }
    runCatching { usbPort.purgeHwBuffers(true, true) }
    return connection
}
