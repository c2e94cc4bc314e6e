/*
 * Declares only the serial-port calls this app makes, without the library's parameter constants or
 * modem-line getters.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;
import java.io.IOException;

/**
 * Stand-in for usb-serial-for-android's UsbSerialPort (served from JitPack only, not Maven Central):
 * the members this app calls.
 */
public interface UsbSerialPort extends java.io.Closeable {
    enum FlowControl { NONE, RTS_CTS, DTR_DSR, XON_XOFF }
    void open(UsbDeviceConnection connection) throws IOException;
    void close() throws IOException;
    int read(byte[] dest, int timeout) throws IOException;
    void write(byte[] src, int timeout) throws IOException;
    void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;
    void setDTR(boolean value) throws IOException;
    void setRTS(boolean value) throws IOException;
    void setFlowControl(FlowControl flowControl) throws IOException;
    void purgeHwBuffers(boolean purgeWriteBuffers, boolean purgeReadBuffers) throws IOException;
}
