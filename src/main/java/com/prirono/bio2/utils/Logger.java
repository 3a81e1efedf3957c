/*
 * Writes debug-level Timber log entries for protocol messages, raw byte arrays and USB devices,
 * printing bytes as signed decimals.
 */
package com.prirono.bio2.utils;

import android.hardware.usb.UsbDevice;

import com.prirono.bio2.model.ProtocolMessage;

import timber.log.Timber;

public class Logger {

    public static void logMessage(ProtocolMessage message) {
        Timber.d("Message %s: %s", message.messageType.name(), rawDataToString(message.buffer));
    }

    public static void logRawData(byte[] data) {
        Timber.d("Data: %s", rawDataToString(data));
    }

    /**
     * Each byte becomes a signed decimal plus a space, so {-1, 16} gives "-1 16 " with a trailing
     * space, and an empty array gives "".
     */
    public static String rawDataToString(byte[] data) {
        StringBuilder result = new StringBuilder();

        for (byte b : data) {
            result.append(Byte.toString(b)).append(' ');
        }

        return result.toString();
    }

    public static void logDevice(UsbDevice usbDevice) {
        Timber.d("Device %s", usbDevice.toString());
    }

}
