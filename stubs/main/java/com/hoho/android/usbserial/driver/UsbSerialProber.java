package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

/**
 * Stand-in for usb-serial-for-android's UsbSerialProber (served from JitPack only, not Maven Central): the default
 * table's Silicon Labs CP210x entries (VID 10C4: CP2102/CP2105/CP2108).
 */
public class UsbSerialProber {
    private static final int[] CP210X_PRODUCTS = { 0xEA60, 0xEA70, 0xEA71 };

    public static UsbSerialProber getDefaultProber() { return new UsbSerialProber(); }

    /** The driver for [device], or null when no table entry matches it. */
    public UsbSerialDriver probeDevice(UsbDevice device) {
        if (device.getVendorId() != 0x10C4) return null;
        for (int pid : CP210X_PRODUCTS) if (pid == device.getProductId()) return new Cp21xxSerialDriver(device);
        return null;
    }
}
