package com.hoho.android.usbserial.driver;

import java.util.List;

/** Stand-in for usb-serial-for-android's UsbSerialDriver (served from JitPack only, not Maven Central). */
public interface UsbSerialDriver {
    List<UsbSerialPort> getPorts();
}
