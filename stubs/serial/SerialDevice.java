// Stand-in for the USB serial driver behind package serial (not served). A plain CDC-style driver:
// it claims the device's interface that has a bulk IN endpoint, sets the line coding with a control
// transfer, and reads that endpoint with queued UsbRequests on a thread of its own, handing every
// chunk to the callback.
package serial;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class SerialDevice {
    private static final int SET_LINE_CODING = 0x20;
    private static final int REQUEST_TYPE_CLASS_INTERFACE_OUT = 0x21;

    private final UsbDeviceConnection connection;
    private final UsbInterface usbInterface;
    private final UsbEndpoint inEndpoint;
    private final byte[] lineCoding = {0x00, (byte) 0xC2, 0x01, 0x00, 0x00, 0x00, 0x08}; // 115200 8N1
    private volatile boolean reading;
    private UsbRequest request;

    private SerialDevice(UsbDeviceConnection connection, UsbInterface usbInterface, UsbEndpoint inEndpoint) {
        this.connection = connection;
        this.usbInterface = usbInterface;
        this.inEndpoint = inEndpoint;
    }

    /** Null when the device has no interface with a bulk IN endpoint. */
    public static SerialDevice create(UsbDevice device, UsbDeviceConnection connection) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            for (int j = 0; j < usbInterface.getEndpointCount(); j++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(j);
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
                        && endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    return new SerialDevice(connection, usbInterface, endpoint);
                }
            }
        }
        return null;
    }

    public boolean open() {
        return connection.claimInterface(usbInterface, true);
    }

    public void setBaudRate(int baudRate) {
        lineCoding[0] = (byte) baudRate;
        lineCoding[1] = (byte) (baudRate >> 8);
        lineCoding[2] = (byte) (baudRate >> 16);
        lineCoding[3] = (byte) (baudRate >> 24);
        setLineCoding();
    }

    public void setStopBits(int stopBits) {
        lineCoding[4] = (byte) (stopBits == 2 ? 2 : 0);
        setLineCoding();
    }

    public void setDataBits(int dataBits) {
        lineCoding[6] = (byte) dataBits;
        setLineCoding();
    }

    private void setLineCoding() {
        connection.controlTransfer(REQUEST_TYPE_CLASS_INTERFACE_OUT, SET_LINE_CODING, 0,
                usbInterface.getId(), lineCoding, lineCoding.length, 0);
    }

    /** Starts reading the bulk IN endpoint; each chunk read goes to the callback. */
    public void read(final SerialReadCallback callback) {
        request = new UsbRequest();
        request.initialize(connection, inEndpoint);
        reading = true;
        Thread thread = new Thread("serial-read") {
            @Override
            public void run() {
                ByteBuffer buffer = ByteBuffer.allocate(inEndpoint.getMaxPacketSize());
                while (reading) {
                    buffer.clear();
                    if (!request.queue(buffer) || connection.requestWait() != request || !reading) {
                        continue;
                    }
                    buffer.flip();
                    if (buffer.remaining() > 0) {
                        callback.onReceived(Arrays.copyOf(buffer.array(), buffer.remaining()));
                    }
                }
            }
        };
        thread.setDaemon(true);
        thread.start();
    }

    public void close() {
        reading = false;
        if (request != null) {
            request.close();
        }
        connection.releaseInterface(usbInterface);
    }
}
