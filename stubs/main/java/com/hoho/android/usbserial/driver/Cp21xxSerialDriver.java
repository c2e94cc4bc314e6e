/*
 * Exposes each interface of a CP210x device as one port set up through Silicon Labs vendor control
 * requests, and opening it only enables the UART.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for usb-serial-for-android's CP210x driver (served from JitPack only, not Maven Central): one port per
 * USB interface, set up with Silicon Labs' vendor requests, bytes over the interface's bulk endpoints.
 */
public class Cp21xxSerialDriver implements UsbSerialDriver {
    private final List<UsbSerialPort> ports = new ArrayList<>();

    public Cp21xxSerialDriver(UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) ports.add(new Cp21xxSerialPort(device, i));
    }

    @Override public List<UsbSerialPort> getPorts() { return Collections.unmodifiableList(ports); }

    public static class Cp21xxSerialPort extends CommonUsbSerialPort {
        private static final int IFC_ENABLE = 0x00, SET_LINE_CTL = 0x03, SET_MHS = 0x07, PURGE = 0x12,
            SET_FLOW = 0x13, SET_BAUDRATE = 0x1E;

        Cp21xxSerialPort(UsbDevice device, int portNumber) { super(device, portNumber); }

        @Override protected void openInt() throws IOException { control(IFC_ENABLE, 1, null); }

        @Override protected void closeInt() {
            try { control(IFC_ENABLE, 0, null); } catch (IOException ignored) { }
        }

        @Override
        public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
            // Every port takes every data-bit, parity and stop-bit choice, while the library
            // refuses some of them on the second interface of a two-interface chip.
            if (baudRate <= 0) throw new IllegalArgumentException("Invalid baud rate: " + baudRate);
            if (dataBits < 5 || dataBits > 8) throw new IllegalArgumentException("Invalid data bits: " + dataBits);
            if (parity < 0 || parity > 4) throw new IllegalArgumentException("Invalid parity: " + parity);
            int stop;
            switch (stopBits) {
                case 1: stop = 0; break;
                case 3: stop = 1; break; // 1.5
                case 2: stop = 2; break;
                default: throw new IllegalArgumentException("Invalid stop bits: " + stopBits);
            }
            byte[] baud = { (byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24) };
            control(SET_BAUDRATE, 0, baud);
            control(SET_LINE_CTL, dataBits << 8 | parity << 4 | stop, null);
        }

        @Override public void setDTR(boolean value) throws IOException { control(SET_MHS, value ? 0x0101 : 0x0100, null); }

        @Override public void setRTS(boolean value) throws IOException { control(SET_MHS, value ? 0x0202 : 0x0200, null); }

        /** The four flow-control words of SET_FLOW: none, or the handshake lines/characters the mode names. */
        @Override
        public void setFlowControl(FlowControl flowControl) throws IOException {
            byte[] words = new byte[16];
            if (flowControl == FlowControl.RTS_CTS) { words[0] = 0x08; words[4] = (byte) 0x80; }
            if (flowControl == FlowControl.DTR_DSR) { words[0] = 0x12; words[4] = 0x40; }
            if (flowControl == FlowControl.XON_XOFF) { words[4] = 0x43; }
            control(SET_FLOW, 0, words);
        }

        @Override
        public void purgeHwBuffers(boolean purgeWriteBuffers, boolean purgeReadBuffers) throws IOException {
            int value = (purgeWriteBuffers ? 0x05 : 0) | (purgeReadBuffers ? 0x0A : 0);
            if (value != 0) control(PURGE, value, null);
        }
    }
}
