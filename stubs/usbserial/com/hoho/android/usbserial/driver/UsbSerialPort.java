/*
 * Stand-in for the serial port type of the usb-serial-for-android library, which no registry here
 * serves. Written from USB_Thread's calls alone, it speaks CDC-ACM: it claims the device's data
 * interface, sets the line coding and DTR/RTS with class requests, writes with bulk transfers and
 * reads one bulk IN packet at a time through a UsbRequest.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeoutException;

public class UsbSerialPort {
    public static final int STOPBITS_1 = 1;
    public static final int PARITY_NONE = 0;

    // CDC PSTN class requests, sent to an interface (bmRequestType 0x21).
    private static final int REQUEST_TYPE_CLASS_INTERFACE = 0x21;
    private static final int SET_LINE_CODING = 0x20;
    private static final int SET_CONTROL_LINE_STATE = 0x22;
    private static final int DTR_AND_RTS = 0x03;

    private final UsbDevice device;
    private UsbDeviceConnection connection;
    private UsbInterface controlInterface;
    private UsbInterface dataInterface;
    private UsbEndpoint writeEndpoint;
    private UsbRequest readRequest;
    private ByteBuffer readBuffer;
    private boolean readQueued;

    UsbSerialPort(UsbDevice device) {
        this.device = device;
    }

    /** The interface that carries the serial data: one bulk IN and one bulk OUT endpoint. */
    static UsbInterface findDataInterface(UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface candidate = device.getInterface(i);
            if (bulkEndpoint(candidate, UsbConstants.USB_DIR_IN) != null
                    && bulkEndpoint(candidate, UsbConstants.USB_DIR_OUT) != null) {
                return candidate;
            }
        }
        return null;
    }

    private static UsbEndpoint bulkEndpoint(UsbInterface usbInterface, int direction) {
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(i);
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && endpoint.getDirection() == direction) {
                return endpoint;
            }
        }
        return null;
    }

    public void open(UsbDeviceConnection connection) throws IOException {
        dataInterface = findDataInterface(device);
        if (dataInterface == null) throw new IOException("No serial data interface");
        // A two-interface CDC-ACM device takes class requests on its communication interface; a
        // single-interface one on the data interface.
        controlInterface = dataInterface;
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_COMM) {
                controlInterface = device.getInterface(i);
            }
        }
        if (controlInterface != dataInterface && !connection.claimInterface(controlInterface, true)) {
            throw new IOException("Cannot claim the control interface");
        }
        if (!connection.claimInterface(dataInterface, true)) throw new IOException("Cannot claim the data interface");

        UsbEndpoint readEndpoint = bulkEndpoint(dataInterface, UsbConstants.USB_DIR_IN);
        writeEndpoint = bulkEndpoint(dataInterface, UsbConstants.USB_DIR_OUT);
        readRequest = new UsbRequest();
        if (!readRequest.initialize(connection, readEndpoint)) throw new IOException("Cannot start reading");
        readBuffer = ByteBuffer.allocate(readEndpoint.getMaxPacketSize());
        readQueued = false;
        this.connection = connection;
        controlRequest(SET_CONTROL_LINE_STATE, DTR_AND_RTS, null);
    }

    public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
        // CDC line coding: baud rate (little-endian), stop bits (0 = 1, 2 = 2), parity, data bits.
        byte[] lineCoding = {
                (byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                (byte) (stopBits == STOPBITS_1 ? 0 : 2), (byte) parity, (byte) dataBits};
        controlRequest(SET_LINE_CODING, 0, lineCoding);
    }

    private void controlRequest(int request, int value, byte[] data) throws IOException {
        int length = data == null ? 0 : data.length;
        if (connection.controlTransfer(REQUEST_TYPE_CLASS_INTERFACE, request, value, controlInterface.getId(), data, length, 5000) < 0) {
            throw new IOException("CDC request " + request + " failed");
        }
    }

    /**
     * Waits up to timeout ms for one bulk IN packet and copies it into dest. Returns 0 on a timeout;
     * the request then stays queued for the next call.
     */
    public int read(byte[] dest, int timeout) throws IOException {
        if (!readQueued) {
            readBuffer.clear();
            if (!readRequest.queue(readBuffer)) throw new IOException("Cannot queue a read");
            readQueued = true;
        }
        UsbRequest done;
        try {
            done = connection.requestWait(timeout);
        } catch (TimeoutException e) {
            return 0;
        }
        if (done == null) throw new IOException("USB connection lost");
        readQueued = false;
        readBuffer.flip();
        int count = Math.min(readBuffer.remaining(), dest.length);
        readBuffer.get(dest, 0, count);
        return count;
    }

    public void write(byte[] src, int timeout) throws IOException {
        int offset = 0;
        while (offset < src.length) {
            int sent = connection.bulkTransfer(writeEndpoint, src, offset, src.length - offset, timeout);
            if (sent <= 0) throw new IOException("USB write failed after " + offset + " of " + src.length + " bytes");
            offset += sent;
        }
    }

    public void close() throws IOException {
        if (connection == null) throw new IOException("Port is not open");
        readRequest.close();
        connection.releaseInterface(dataInterface);
        connection.close();
        connection = null;
    }
}
