package com.hoho.android.usbserial.driver;

/** Stand-in for usb-serial-for-android's CommonUsbSerialPort (served from JitPack only, not Maven Central). */
public abstract class CommonUsbSerialPort implements UsbSerialPort {
    protected int writeBufferSize = 16 * 1024;
    public void setWriteBufferSize(int bufferSize) { writeBufferSize = bufferSize; }
}
