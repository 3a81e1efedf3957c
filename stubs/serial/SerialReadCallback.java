// Stand-in for the USB serial driver behind package serial (not served): receives each chunk read.
package serial;

public interface SerialReadCallback {
    void onReceived(byte[] data);
}
