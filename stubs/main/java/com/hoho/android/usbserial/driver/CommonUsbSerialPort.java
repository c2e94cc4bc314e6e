package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import java.io.IOException;

/**
 * Stand-in for usb-serial-for-android's CommonUsbSerialPort (served from JitPack only, not Maven Central): one
 * serial channel on one USB interface, its bytes carried by bulk transfers on the interface's IN and OUT endpoints.
 */
public abstract class CommonUsbSerialPort implements UsbSerialPort {
    protected final UsbDevice device;
    protected final int portNumber;
    protected UsbDeviceConnection connection;
    protected UsbInterface usbInterface;
    protected UsbEndpoint readEndpoint;
    protected UsbEndpoint writeEndpoint;
    protected int writeBufferSize = 16 * 1024;

    protected CommonUsbSerialPort(UsbDevice device, int portNumber) {
        this.device = device;
        this.portNumber = portNumber;
    }

    public void setWriteBufferSize(int bufferSize) { writeBufferSize = bufferSize; }

    /** The chip's own start-up and shut-down over control transfers. */
    protected abstract void openInt() throws IOException;
    protected abstract void closeInt();

    @Override
    public void open(UsbDeviceConnection connection) throws IOException {
        if (this.connection != null) throw new IOException("Already open");
        if (connection == null) throw new IllegalArgumentException("Connection is null");
        usbInterface = device.getInterface(portNumber);
        if (!connection.claimInterface(usbInterface, true)) throw new IOException("Could not claim interface " + portNumber);
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint ep = usbInterface.getEndpoint(i);
            if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
            if (ep.getDirection() == UsbConstants.USB_DIR_IN) readEndpoint = ep; else writeEndpoint = ep;
        }
        if (readEndpoint == null || writeEndpoint == null) throw new IOException("No bulk endpoints on interface " + portNumber);
        this.connection = connection;
        try {
            openInt();
        } catch (IOException e) {
            close();
            throw e;
        }
    }

    @Override
    public void close() throws IOException {
        UsbDeviceConnection c = connection;
        if (c == null) throw new IOException("Already closed");
        closeInt();
        c.releaseInterface(usbInterface);
        c.close();
        connection = null;
    }

    /** Reads one bulk packet into [dest]; 0 when [timeout] ms pass without data. */
    @Override
    public int read(byte[] dest, int timeout) throws IOException {
        UsbDeviceConnection c = connection;
        if (c == null) throw new IOException("Connection closed");
        long started = System.currentTimeMillis();
        int n = c.bulkTransfer(readEndpoint, dest, dest.length, timeout);
        if (n >= 0) return n;
        if (timeout == 0 || System.currentTimeMillis() - started < timeout) throw new IOException("Connection lost");
        return 0;
    }

    /** Writes [src] in pieces of the write buffer's size; throws when a piece doesn't go out within [timeout] ms. */
    @Override
    public void write(byte[] src, int timeout) throws IOException {
        UsbDeviceConnection c = connection;
        if (c == null) throw new IOException("Connection closed");
        int offset = 0;
        while (offset < src.length) {
            int len = Math.min(src.length - offset, writeBufferSize);
            byte[] piece = new byte[len];
            System.arraycopy(src, offset, piece, 0, len);
            int n = c.bulkTransfer(writeEndpoint, piece, len, timeout);
            if (n <= 0) throw new IOException("Error writing " + len + " bytes at offset " + offset);
            offset += n;
        }
    }

    /** Sends one vendor request to this port's interface; throws when the chip refuses it. */
    protected void control(int request, int value, byte[] data) throws IOException {
        int len = data == null ? 0 : data.length;
        int n = connection.controlTransfer(0x41, request, value, portNumber, data, len, 5000);
        if (n != len) throw new IOException("Control request " + request + " failed: " + n);
    }
}
