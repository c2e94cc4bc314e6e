package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

/** Stand-in for usb-serial-for-android's UsbSerialProber (served from JitPack only, not Maven Central). */
public class UsbSerialProber {
    public static UsbSerialProber getDefaultProber() { return new UsbSerialProber(); }
    public UsbSerialDriver probeDevice(UsbDevice device) { return null; }
}
