package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import java.util.Collections;
import java.util.List;

/** Stand-in for usb-serial-for-android's CP210x driver (served from JitPack only, not Maven Central). */
public class Cp21xxSerialDriver implements UsbSerialDriver {
    private final UsbDevice device;
    public Cp21xxSerialDriver(UsbDevice device) { this.device = device; }
    @Override public List<UsbSerialPort> getPorts() { return Collections.emptyList(); }
}
