/*
 * Stand-in for the prober of the usb-serial-for-android library, which no registry here serves.
 * Written from USB_Thread's calls alone: it offers every attached device that has a serial data
 * interface (one bulk IN and one bulk OUT endpoint, as a CDC-ACM device has).
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

public class UsbSerialProber {

    public static UsbSerialProber getDefaultProber() {
        return new UsbSerialProber();
    }

    public List<UsbSerialDriver> findAllDrivers(UsbManager usbManager) {
        List<UsbSerialDriver> drivers = new ArrayList<>();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (UsbSerialPort.findDataInterface(device) != null) {
                drivers.add(new UsbSerialDriver(device));
            }
        }
        return drivers;
    }
}
