/*
 * Builds binary packets for a TCP stream. Each factory bumps the shared static sequence counter
 * and sizes a byte array for a fixed 20-byte header plus its payload. The private constructor then
 * writes the header, and the factory fills the payload after it. The header holds the identifier
 * bytes and one type byte, followed by the total packet length, the sequence number, and the user
 * and session numbers from AppState, each a 4-byte little-endian int. Payload values go through
 * the put helpers, which encode little-endian and return the byte count so callers can advance a
 * running position.
 */
package com.prirono.bio2.model;

import app.state.AppState;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import timber.log.Timber;

public class ProtocolMessage
{
	/**
	 * Whole packet, header included; for factory-built messages its length equals the length field
	 * written into the header.
	 */
	public byte[]       buffer;
	/**
	 * Left null by the byte-array constructor, so toString shows type=null for wrapped data.
	 */
	public MessageType  messageType;
	
	private static final String APPLICATION_IDENTIFIER = "HRV";
	
	private static final String TAG = ProtocolMessage.class.getName();
	
	/**
	 * Shared by every factory and incremented before each packet is built, so the header of the
	 * first packet carries 1; nothing in this class resets it.
	 */
	public static int packetSequenceNumber = 0;

	/**
	 * Header size: 3 + 1 + 4 + 4 + 4 + 4 = 20 bytes, and every payload starts at this offset.
	 */
	private static final int STATIC_MESSAGE_DATA_LENGTH =
					APPLICATION_IDENTIFIER.getBytes().length + 	// 3
					1 + 										// message type
					4 + 										// packet length
					4 + 										// packet number 
					4 + 										// user number
					4; 											// session number
	

	/**
	 * Allocates exactly packetLength bytes and writes the header. Callers must pass a packetLength
	 * that already includes STATIC_MESSAGE_DATA_LENGTH, and must increment the sequence number
	 * before calling.
	 */
	private ProtocolMessage(final MessageType messageType, final int packetLength)
	{
		this.messageType  = messageType;
		buffer = new byte[packetLength];

		buildStaticMessageData(this, messageType, packetLength);
	}

	/**
	 * Copies the bytes so later changes to the caller's array don't reach this message; nothing is
	 * parsed, so messageType stays null.
	 */
	public ProtocolMessage(final byte[] data)
	{
		buffer = Arrays.copyOf(data, data.length);
	}
	
	/**
	 * Payload is the heart-rate/motion shorts (2 bytes each), then one byte per PPG sample, then
	 * the timestamp. Example: 4 shorts and 10 samples give 20 + 8 + 10 + 8 = 46 bytes.
	 */
	public static ProtocolMessage createBvpMessage(final short[] ppgArray,
												   final short[] heartRateAndMotionArray,
												   final long timestamp)
	{
		++packetSequenceNumber;
		
		int packetLength = STATIC_MESSAGE_DATA_LENGTH + 
								heartRateAndMotionArray.length * 2 + 	// this array is short[]
								ppgArray.length + // one byte per sample
								8; 										// long
		ProtocolMessage message = new ProtocolMessage(MessageType.BVP, packetLength);

		int position = STATIC_MESSAGE_DATA_LENGTH;
		position += putShortArray(message.buffer, heartRateAndMotionArray, position);
		
		for (short s : ppgArray) 
		{
			// Keeps the low 8 bits by default, so a sample of 0x0134 becomes 0x34; on a big-endian
			// JVM bits 8-15 are taken instead, giving 0x01.
			byte outByte = (byte) (s & 0xFF);
			
			if (ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN)
			{
				outByte = (byte) (s >> 8 & 0xFF);
			}
			
			message.buffer[position] = outByte;
			position += 1;
		}
		
		position += putLong(message.buffer, timestamp, position);
		
		// sanity check
		if (position != packetLength)
		{
			// A length mismatch is only logged at debug level; the message is still returned with
			// its buffer as sized.
			Timber.d("BVP message | position=" + position + " does not match packetLength=" + packetLength);
		}

		return message;
	}
	
	/**
	 * Payload is the shorts, then the timestamp; 5 samples give 20 + 10 + 8 = 38 bytes.
	 */
	public static ProtocolMessage createTgsrMessage(final short[] data, final long timestamp)
	{
		++packetSequenceNumber;
		
		int packetLength = STATIC_MESSAGE_DATA_LENGTH + 
				data.length * 2 + 						// short
				8; 										// long

		ProtocolMessage message = new ProtocolMessage(MessageType.TGSR, packetLength);
		
		int position = STATIC_MESSAGE_DATA_LENGTH;
		position += putShortArray(message.buffer, data, position);
		
		position += putLong(message.buffer, timestamp, position);
		
		// sanity check
		if (position != packetLength)
		{
			Timber.d("TGSR message | position=" + position + " does not match packetLength=" + packetLength);
		}

		return message;
	}
	
	/**
	 * Each short sample is widened to an 8-byte double, so 3 samples give 20 + 24 + 8 = 52 bytes.
	 */
	public static ProtocolMessage createTtempMessage(final short[] data, final long timestamp)
	{
		++packetSequenceNumber;

		int packetLength = STATIC_MESSAGE_DATA_LENGTH + 
				data.length * 8 + 						// double (8 bytes)
				8; 										// long

		ProtocolMessage message = new ProtocolMessage(MessageType.TTEMP, packetLength);

		int position = STATIC_MESSAGE_DATA_LENGTH;
		
		for (short s : data) 
		{
			// The short converts to double exactly, so a sample of 371 is written as 371.0.
			position += putDouble(message.buffer, s, position);
		}
		
		position += putLong(message.buffer, timestamp, position);
		
		// sanity check
		if (position != packetLength)
		{
			Timber.d("TTEMP message | position=" + position + " does not match packetLength=" + packetLength);
		}

		return message;
	}
	
	/**
	 * Both arrays are written back to back with no count for either, only the total in the header;
	 * 2 + 2 shorts give 20 + 4 + 4 + 8 = 36 bytes.
	 */
	public static ProtocolMessage createTrespMessage(final short[] chestActivityData,
													 final short[] breathingRateData,
													 final long timestamp)
	{
		++packetSequenceNumber;

		int packetLength = STATIC_MESSAGE_DATA_LENGTH + 
				chestActivityData.length * 2 + 			// short
				breathingRateData.length * 2 + 			// short
				8; 										// long

		ProtocolMessage message = new ProtocolMessage(MessageType.TRESP, packetLength);
		
		int position = STATIC_MESSAGE_DATA_LENGTH;
		position += putShortArray(message.buffer, chestActivityData, position);
		position += putShortArray(message.buffer, breathingRateData, position);
		
		position += putLong(message.buffer, timestamp, position);
		
		// sanity check
		if (position != packetLength)
		{
			Timber.d("TRESP message | position=" + position + " does not match packetLength=" + packetLength);
		}

		return message;
	}
	
	/**
	 * Same shorts-then-timestamp layout as the TGSR packet, tagged BPHEG.
	 */
	public static ProtocolMessage createBphegMessage(final short[] data, final long timestamp)
	{
		++packetSequenceNumber;
		
		int packetLength = STATIC_MESSAGE_DATA_LENGTH + 
							(data.length * 2) +				// short
							8; 								// long

		ProtocolMessage message = new ProtocolMessage(MessageType.BPHEG, packetLength);
		
		int position = STATIC_MESSAGE_DATA_LENGTH;
		
		position += putShortArray(message.buffer, data, position);
		
		position += putLong(message.buffer, timestamp, position);
		
		// sanity check
		if (position != packetLength)
		{
			Timber.d("BPHEG message | position %d does not match message length %d", position, packetLength);
		}

		return message;
	}

	/**
	 * Same shorts-then-timestamp layout, tagged PRES.
	 */
	public static ProtocolMessage createPressureMessage(final short[] data, final long timestamp)
	{
		++packetSequenceNumber;

		int packetLength = STATIC_MESSAGE_DATA_LENGTH +
				(data.length * 2) +				// short
				8; 								// long

		ProtocolMessage message = new ProtocolMessage(MessageType.PRES, packetLength);

		int position = STATIC_MESSAGE_DATA_LENGTH;

		position += putShortArray(message.buffer, data, position);

		position += putLong(message.buffer, timestamp, position);

		// sanity check
		if (position != packetLength)
		{
			Timber.d("BPHEG message | position %d does not match message length %d", position, packetLength);
		}

		return message;
	}

	/**
	 * Shorts-then-timestamp layout with the caller's type; that type's value must fit in one byte,
	 * since the header keeps only its low 8 bits.
	 */
	public static ProtocolMessage createWaveformMessage(MessageType messageType, final short[] data, final long timestamp)
	{
		++packetSequenceNumber;

		int packetLength = STATIC_MESSAGE_DATA_LENGTH +
				(data.length * 2) +				// short
				8; 								// long

		ProtocolMessage message = new ProtocolMessage(messageType, packetLength);

		int position = STATIC_MESSAGE_DATA_LENGTH;

		position += putShortArray(message.buffer, data, position);

		position += putLong(message.buffer, timestamp, position);

		// sanity check
		if (position != packetLength)
		{
			Timber.d("BPHEG message | position %d does not match message length %d", position, packetLength);
		}

		return message;
	}
	
	/**
	 * Always builds a 40-byte event packet (20 + 4 + 8 + 4 + 4), then replaces the header's
	 * session number with the given one.
	 */
	public static ProtocolMessage createEventMessageEx(final SessionEventType evenType, final long timestamp, final int value, final int sessionNumber, final String description)
	{
		++packetSequenceNumber;

		int descLength = 0;

		int packetLength = STATIC_MESSAGE_DATA_LENGTH + 
							4 + 									// int (event type)
							8 + 									// long (timestamp)
							4 + 									// int event specific data 
							4 +  									// value of int = description length
							descLength; 							// byte[] description


		ProtocolMessage message = new ProtocolMessage(MessageType.SESSION_EVENT, packetLength);
		
		// overwrite the session number in the header
		
		byte[] bytes = allocateByteBuffer(4).putInt(sessionNumber).array();
		// The session number is the last header field, at offset 20 - 4 = 16, so this overwrites
		// the AppState value the constructor wrote.
		System.arraycopy(bytes, 0, message.buffer, STATIC_MESSAGE_DATA_LENGTH - 4, bytes.length);		

		int position = STATIC_MESSAGE_DATA_LENGTH;

		// Event fields in order: event type value, timestamp, event-specific value, then a zero
		// description length.
		position += putInt(message.buffer, evenType.getValue(), position);
		position += putLong(message.buffer, timestamp, position);
		position += putInt(message.buffer, value, position);
		
		// description length (the description itself is not sent)
		position += putInt(message.buffer, descLength, position);
		
		// sanity check
		if (position != packetLength)
		{
			Timber.d("Event message | position=" + position + " does not match packetLength=" + packetLength);
		}		
		
		return message;
	}
		
	
	/**
	 * Same 40-byte layout as createEventMessageEx, but the header keeps AppState.sessionNumber.
	 */
	public static ProtocolMessage createEventMessage(final SessionEventType evenType, final long timestamp, final int value, final String description)
	{
		++packetSequenceNumber;
		
		int descLength = 0;

		int packetLength = STATIC_MESSAGE_DATA_LENGTH + 
							4 + 									// int (event type)
							8 + 									// long (timestamp)
							4 + 									// int event specific data 
							4 +  									// value of int = description length
							descLength; 							// byte[] description


		ProtocolMessage message = new ProtocolMessage(MessageType.SESSION_EVENT, packetLength);

		int position = STATIC_MESSAGE_DATA_LENGTH;

		position += putInt(message.buffer, evenType.getValue(), position);
		position += putLong(message.buffer, timestamp, position);
		position += putInt(message.buffer, value, position);
		
		// description length (the description itself is not sent)
		position += putInt(message.buffer, descLength, position);
		
		// sanity check
		if (position != packetLength)
		{
			Timber.d("Event message | position=" + position + " does not match packetLength=" + packetLength);
		}		
		
		return message;
	}
	
	
	/**
	 * Writes the header at offset 0 and returns its length (20). The user and session numbers are
	 * read from AppState at this moment, so they must be set before any factory runs.
	 */
	private static int buildStaticMessageData(final ProtocolMessage message, final MessageType messageType,
			final int packetLength)
	{
		int position = 0;
		// add the application's specific identifier
		byte[] bytes = APPLICATION_IDENTIFIER.getBytes();
		System.arraycopy(bytes, 0, message.buffer, position, bytes.length);
		position += bytes.length;
		// add the message type
		// the value of messageType is in the range 0-255
		message.buffer[position] = (byte) (messageType.getValue() & 0xFF);
		position += 1;
		// add the message length
		position += putInt(message.buffer, packetLength, position);
		// add the packet number
		position += putInt(message.buffer, packetSequenceNumber, position);
		// add the user number
		position += putInt(message.buffer, AppState.userNumber, position);
		// add the session number
		position += putInt(message.buffer, AppState.sessionNumber, position);
		// return length
		return position;
	}

	
	/**
	 * Log summary giving the type and the total byte count of the buffer.
	 */
	@Override
	public String toString()
	{
		final StringBuilder builder = new StringBuilder();
		builder.append("type=");
		builder.append(messageType);
		builder.append(", length=");
		builder.append(buffer.length);
		builder.append(" bytes");
		return builder.toString();
	}

	// static utility methods
	
	private static ByteBuffer allocateByteBuffer(final int length)
	{
		// This order makes every multi-byte packet field little-endian, and views created from
		// this buffer take the same order.
		ByteBuffer byteBuffer = ByteBuffer.allocate(length);
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		
		return byteBuffer;
	}
	
	/**
	 * Each put helper writes into buffer at position and returns the byte count for the caller to
	 * add to its running position; writing past the end makes arraycopy throw
	 * IndexOutOfBoundsException.
	 */
	private static int putInt(final byte[] buffer, final int value, final int position)
	{
		ByteBuffer byteBuffer = allocateByteBuffer(4);
		byte[] data = byteBuffer.putInt(value).array();
		
		System.arraycopy(data, 0, buffer, position, data.length);
		return data.length;
	}
	
	
	private static int putLong(final byte[] buffer, final long value, final int position)
	{
		ByteBuffer byteBuffer = allocateByteBuffer(8);
		byte[] data = byteBuffer.putLong(value).array();
		
		System.arraycopy(data, 0, buffer, position, data.length);
		return data.length;
	}
	

	/**
	 * Writes the 8-byte IEEE 754 form of the value, little-endian.
	 */
	private static int putDouble(final byte[] buffer, final double value, final int position)
	{
		ByteBuffer byteBuffer = allocateByteBuffer(8);
		byte[] data = byteBuffer.putDouble(value).array();
		
		System.arraycopy(data, 0, buffer, position, data.length);
		return data.length;
	}
	
	/**
	 * Writes each short as 2 little-endian bytes and returns array.length * 2; an empty array
	 * writes nothing and returns 0.
	 */
	private static int putShortArray(final byte[] buffer, final short[] array, final int position)
	{
		ByteBuffer byteBuffer = allocateByteBuffer(array.length * 2);
		// The short view takes the buffer's little-endian order at creation. Writing through it
		// fills the backing array without moving the byte buffer's position, so array() below
		// still holds every byte.
		byteBuffer.asShortBuffer().put( array );
        byte[] data = byteBuffer.array();
		
		System.arraycopy(data, 0, buffer, position, data.length);
		return data.length;
	}

}
