/*
 * Builds binary protocol messages for sensor samples and session events. Each create method
 * increments the shared messageCounter, computes the full packet length and passes it to the
 * constructor. The constructor allocates the payload and writes the header through writeHeader.
 * The method then appends its fields from HEADER_LENGTH onward with the write helpers, each of
 * which returns a byte count that the caller adds to its index. The header takes userNumber and
 * sessionNumber from AppState at construction time, so those must be set before a message is
 * built. The closing position check only logs a mismatch; the message is returned either way.
 */
package app.protocol;

import com.prirono.bio2.model.MessageType;
import com.prirono.bio2.model.SessionEventType;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import app.state.AppState;
import logging2.Logger;

public class ProtocolMessage{
    //  header
    public final static int HEADER_LENGTH = "HRV".getBytes().length + 17;
    /**
     * Shared by all messages; every create method increments it before constructing, so the first
     * message built carries 1 in header bytes 8-11.
     */
    public static int messageCounter = 0;

    //  payload
    public byte[] payload;
    public MessageType messageType;

    /**
     * messageLength is the total packet size including the header. The header is written here at
     * once, so the counter and the AppState numbers must already hold their final values.
     */
    public ProtocolMessage(MessageType messageType, int messageLength) {
        this.messageType = messageType;
        payload = new byte[messageLength];
        writeHeader(this, messageType, messageLength);
    }

    /**
     * Wraps received bytes as a copy; messageType stays null and no header is parsed.
     */
    public ProtocolMessage(byte[] data) {
        payload = Arrays.copyOf(data, data.length);
    }

    /**
     * Every multi-byte helper goes through this buffer, so ints, longs, shorts and doubles in a
     * message are little-endian; for example, writeInt of 1 produces the bytes 01 00 00 00.
     */
    public static ByteBuffer allocateBuffer(int byteSize) {
        ByteBuffer buffer = ByteBuffer.allocate(byteSize);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        return buffer;
    }

    // write header
    // bytes:      content:
    // 0-2         message identifier "HRV"
    // 3           message type
    // 4-7         packet length
    // 8-11        message counter
    // 12-15       user number
    // 16-19       session number
    public static int writeHeader(ProtocolMessage message, MessageType type, int packetLength) {
        byte[] bytes;
        int index = 0;
        bytes = "HRV".getBytes();

        System.arraycopy(bytes, 0, message.payload, index, bytes.length);

        index += bytes.length;

        // Only the low 8 bits of the type value are kept, so a value of 256 would be written as 0.
        message.payload[index] = (byte) (type.getValue() & 0xFF);
        index++;

        // Each writeInt adds 4, which places packetLength at 4-7, the counter at 8-11, the user
        // number at 12-15 and the session number at 16-19.
        index +=writeInt(message.payload, packetLength, index);
        index +=writeInt(message.payload,messageCounter, index);
        // userNumber and sessionNumber are read from AppState when the message is built.
        index +=writeInt(message.payload,AppState.userNumber, index);
        index += writeInt(message.payload,AppState.sessionNumber,index);
        // Returns the end offset, 20; the create methods start their own fields from HEADER_LENGTH
        // rather than from this value.
        return index;
    }

    /**
     * Returns the number of bytes written (4), not the new index, so callers add it themselves;
     * System.arraycopy throws IndexOutOfBoundsException if fewer than 4 bytes remain.
     */
    public static int writeInt(byte[] dataArray, int value, int currentIndex) {
        byte[] bytes = allocateBuffer(4).putInt(value).array();
        System.arraycopy(bytes, 0, dataArray, currentIndex, bytes.length);
        return bytes.length;
    }

    /**
     * Same contract as writeInt, with 8 bytes.
     */
    public static int writeLong(byte[] dataArray, long value, int currentIndex) {
        byte[] longBytes = allocateBuffer(8).putLong(value).array();
        System.arraycopy(longBytes, 0, dataArray, currentIndex, longBytes.length);
        return longBytes.length;
    }

    // write array of short values to byte array
    public static int writeShorts(byte[] dataArray, short[] shortArray, int currentIndex) {
        // The short view keeps this buffer's little-endian order, so each sample is written low
        // byte first; an empty array writes nothing and returns 0.
        ByteBuffer buffer = allocateBuffer(shortArray.length * 2);
        buffer.asShortBuffer().put(shortArray);
        byte[] bytes = buffer.array();
        System.arraycopy(bytes, 0, dataArray, currentIndex, bytes.length);
        return bytes.length;
    }

    public static int writeDouble(byte[] dataArray, double doubleValue, int currentIndex) {
        byte[] doubleBytes = allocateBuffer(8).putDouble(doubleValue).array();
        System.arraycopy(doubleBytes, 0, dataArray, currentIndex, doubleBytes.length);
        return doubleBytes.length;
    }

    /**
     * Fields after the header are the heartbeat samples at 2 bytes each, then one byte per raw
     * value, then the 8-byte timestamp. For example, 10 heartbeat and 10 raw values give 20 + 20 +
     * 10 + 8 = 58 bytes.
     */
    public static ProtocolMessage createBvpMessage(short[] rawBvpData, short[] bvpHeartbeatData, long currentTimestamp) {
        messageCounter++;

        int packetLength = HEADER_LENGTH
                + (bvpHeartbeatData.length * 2)
                + rawBvpData.length
                + 8;
        ProtocolMessage message = new ProtocolMessage(MessageType.BVP, packetLength);

        int currentIndex = HEADER_LENGTH;
        //  samples
        currentIndex += writeShorts(message.payload, bvpHeartbeatData, currentIndex);
        // By default the low 8 bits of each raw value are kept, so 0x0123 becomes 0x23.
        for (short rawBvpContactQualityByte : rawBvpData) {
            // one byte per raw value
            byte rawByte = (byte) (rawBvpContactQualityByte & 0xff);
            // When the device's native order is big-endian, the high 8 bits are taken instead, so
            // 0x0123 becomes 0x01; the byte written therefore depends on the device.
            if (ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN) {
                // take the high byte on big-endian devices
                rawByte = (byte) ((rawBvpContactQualityByte >> 8) & 0xFF);
            }
            message.payload[currentIndex++] = rawByte;
        }
        //  timestamp
        currentIndex += writeLong(message.payload, currentTimestamp, currentIndex);

        // The length is computed from the same array sizes the writers use, so a mismatch only
        // appears in the log and the message is still returned.
        if (currentIndex != packetLength) {
            Logger.log("BVP message | position=" + currentIndex + " does not match packetLength=" + packetLength);
        }
        return message;
    }

    /**
     * Header, 2 bytes per heartbeat sample, then the 8-byte timestamp; for example, 25 samples
     * give 20 + 50 + 8 = 78 bytes.
     */
    public static ProtocolMessage createBphegMessage(short[] bvpHeartbeatData, long currentTimestamp) {
        messageCounter++;
        // 2 bytes (short) per packet
        int packetLength = HEADER_LENGTH
                + (bvpHeartbeatData.length * 2)
                + 8;
        ProtocolMessage message = new ProtocolMessage(MessageType.BPHEG, packetLength);

        int currentIndex = HEADER_LENGTH;
        //  bvp heartbeat samples
        currentIndex += writeShorts(message.payload, bvpHeartbeatData, currentIndex);
        //  timestamp
        currentIndex += writeLong(message.payload, currentTimestamp, currentIndex);

        if (currentIndex != packetLength) {
            Logger.log("BPHEG message | position %d does not match message length %d", currentIndex, packetLength);
        }
        return message;
    }

    /**
     * The type byte comes from the caller, so this one builder serves any message whose layout is
     * shorts followed by a timestamp.
     */
    public static ProtocolMessage createWaveformMessage(MessageType waveformType, short[] waveformData, long currentTimestamp) {
        messageCounter++;

        // 2 bytes (short) per sample, 8 bytes for the timestamp
        int packetLength = HEADER_LENGTH
                + (waveformData.length * 2)
                + 8;
        ProtocolMessage message = new ProtocolMessage(waveformType, packetLength);

        int currentIndex = HEADER_LENGTH;
        //  shorts message payload
        currentIndex += writeShorts(message.payload, waveformData, currentIndex);
        //  timestamp
        currentIndex += writeLong(message.payload, currentTimestamp, currentIndex);

        if (currentIndex != packetLength) {
            Logger.log("BPHEG message | position %d does not match message length %d", currentIndex, packetLength);
        }
        return message;
    }

    /**
     * Same layout as the waveform message, with the PRES type byte.
     */
    public static ProtocolMessage createPresMessage(short[] presData, long currentTimestamp) {
        messageCounter++;

        // 2 bytes (short) per sample, 8 bytes for the timestamp
        int packetLength = HEADER_LENGTH
                + (presData.length * 2)
                + 8;
        ProtocolMessage message = new ProtocolMessage(MessageType.PRES, packetLength);

        int currentIndex = HEADER_LENGTH;
        //  presData samples
        currentIndex += writeShorts(message.payload, presData, currentIndex);
        //  timestamp
        currentIndex += writeLong(message.payload, currentTimestamp, currentIndex);

        if (currentIndex != packetLength) {
            Logger.log("BPHEG message | position %d does not match message length %d", currentIndex, packetLength);
        }
        return message;
    }

    /**
     * With 4 respiration and 4 quality samples the length is 20 + 8 + 8 + 8 = 44 bytes.
     */
    public static ProtocolMessage createTrespMessage(short[] trespData, short[] trespQualityData, long currentTimestamp) {
        messageCounter++;
        // 2 bytes (short) per sample
        int packetLength = HEADER_LENGTH
                + (trespData.length * 2) //  respiration samples
                + (trespQualityData.length * 2) //  respiration quality samples
                + 8; //  timestamp
        ProtocolMessage message = new ProtocolMessage(MessageType.TRESP, packetLength);

        int currentIndex = HEADER_LENGTH;
        currentIndex += writeShorts(message.payload, trespData, currentIndex);
        // Quality samples follow the respiration samples directly, with no count between them, so
        // a reader must know how the total splits between the two arrays.
        currentIndex += writeShorts(message.payload, trespQualityData, currentIndex);
        //  timestamp
        currentIndex += writeLong(message.payload, currentTimestamp, currentIndex);

        if (currentIndex != packetLength) {
            Logger.log("TRESP message | position=" + currentIndex + " does not match packetLength=" + packetLength);
        }
        return message;
    }

    /**
     * Header, 2 bytes per raw value, then the timestamp; an empty array gives 28 bytes.
     */
    public static ProtocolMessage createTgsrMessage(short[] rawTgsrValues, long currentTimestamp) {
        messageCounter++;

        int packetLength = HEADER_LENGTH
                + (rawTgsrValues.length * 2)
                + 8;
        ProtocolMessage message = new ProtocolMessage(MessageType.TGSR, packetLength);

        int currentIndex = HEADER_LENGTH;
        //  raw tgsr values
        currentIndex += writeShorts(message.payload, rawTgsrValues, currentIndex);
        //  timestamp
        currentIndex += writeLong(message.payload, currentTimestamp, currentIndex);

        if (currentIndex != packetLength) {
            Logger.log("TGSR message | position=" + currentIndex + " does not match packetLength=" + packetLength);
        }
        return message;
    }

    /**
     * Each short temperature is widened to a double and written as 8 bytes, so 3 readings give 20
     * + 24 + 8 = 52 bytes.
     */
    public static ProtocolMessage createTtempMessage(short[] temperatureValues, long currentTimestamp) {
        messageCounter++;
        int packetLength = HEADER_LENGTH
                + (temperatureValues.length * 8) // double
                + 8; //  timestamp
        ProtocolMessage message = new ProtocolMessage(MessageType.TTEMP, packetLength);

        int currentIndex = HEADER_LENGTH;
        for (short thisTempValue : temperatureValues) {
            currentIndex += writeDouble(message.payload, thisTempValue, currentIndex);
        }
        //  timestamp
        currentIndex += writeLong(message.payload, currentTimestamp, currentIndex);

        if (currentIndex != packetLength) {
            Logger.log("TTEMP message | position=" + currentIndex + " does not match packetLength=" + packetLength);
        }
        return message;
    }

    /**
     * Fixed 40-byte message whatever the arguments: the event type int, the timestamp long,
     * extra1, and a trailing zero int.
     */
    public static ProtocolMessage createSessionEventMessage(SessionEventType sessionEventType, long currentTimestamp, int extra1, String extra2) {
        messageCounter++;
        int packetLength = HEADER_LENGTH
                + 4 //  event type
                + 8 //  timestamp
                + 4 //  extra
                + 4; //  always 0
        ProtocolMessage message = new ProtocolMessage(MessageType.SESSION_EVENT, packetLength);

        int currentIndex = HEADER_LENGTH;
        currentIndex += writeInt(message.payload, sessionEventType.getValue(), currentIndex);
        currentIndex += writeLong(message.payload, currentTimestamp, currentIndex);
        currentIndex += writeInt(message.payload, extra1, currentIndex);
        currentIndex += writeInt(message.payload, 0, currentIndex);

        if (currentIndex != packetLength) {
            Logger.log("Event message | position=" + currentIndex + " does not match packetLength=" + packetLength);
        }
        return message;
    }

    /**
     * Same 40-byte layout as createSessionEventMessage, except that value replaces the session
     * number in the header.
     */
    public static ProtocolMessage createSessionEventMessageWithValue(SessionEventType sessionEventType, long currentTimestamp, int samplesPerMessage, int value, String sessionNote) {
        messageCounter++;
        int packetLength = HEADER_LENGTH
                + 4 //  event type
                + 8 //  timestamp
                + 4 //  samplesPerMessage
                + 4; //  always 0
        ProtocolMessage message = new ProtocolMessage(MessageType.SESSION_EVENT, packetLength);

        // the value overwrites the last header field
        int currentIndex = HEADER_LENGTH - 4;
        // HEADER_LENGTH - 4 = 16, so value overwrites bytes 16-19, where writeHeader put
        // AppState.sessionNumber.
        byte[] samplesPerFrameBytes = ProtocolMessage.allocateBuffer(4).putInt(value).array();
        System.arraycopy(samplesPerFrameBytes, 0, message.payload, currentIndex, samplesPerFrameBytes.length);

        // Returns to the end of the header so the event fields land at the same offsets as in
        // createSessionEventMessage.
        currentIndex = HEADER_LENGTH;
        currentIndex += writeInt(message.payload, sessionEventType.getValue(), currentIndex);
        currentIndex += writeLong(message.payload, currentTimestamp, currentIndex);
        // samplesPerMessage takes the slot that extra1 occupies in createSessionEventMessage.
        currentIndex += writeInt(message.payload, samplesPerMessage, currentIndex);
        currentIndex += writeInt(message.payload, 0, currentIndex);

        if (currentIndex != packetLength) {
            Logger.log("Event message | position=" + currentIndex + " does not match packetLength=" + packetLength);
        }
        return message;
    }

    @Override
    public String toString() {
        // For a message wrapped from received bytes, messageType is null and prints as
        // "type=null".
        return "type=" + messageType + ", length=" + payload.length + " bytes";
    }
}
