/*
 * Writes a USB device's string form to the shared logger.
 */
package app.util;

import android.hardware.usb.UsbDevice;

import logging2.Logger;

public abstract class UsbLogger {

    public static void logDevice(UsbDevice device) {
        Logger.log("Device %s", device.toString());
    }

}
