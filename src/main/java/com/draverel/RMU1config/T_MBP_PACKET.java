package com.draverel.RMU1config;

import java.nio.ByteBuffer;

/**
 * One MBP frame without its flags and escapes. Raw offsets: 0 address, 1 protocol type,
 * 2 message type, 3.. payload (a reply starts with its ack byte), then the two FCS bytes while
 * the frame is sent or received. The buffer position is the raw length.
 */
class T_MBP_PACKET
{
	private static final int HEADER_SIZE = 3;
	private final ByteBuffer raw;

	T_MBP_PACKET(int size)
	{
		raw = ByteBuffer.allocate(size);
	}

	// Empties the payload, keeping the header bytes
	void reset()
	{
		raw.position(HEADER_SIZE);
	}

	// Empties the whole frame: the next byte appended is the address
	void resetRaw()
	{
		raw.position(0);
	}

	void setAddress(byte address)
	{
		// Absolute puts leave the position alone, so the header can be set before or after the
		// payload is appended.
		raw.put(0, address);
	}

	void setProtocolType(byte protocolType)
	{
		raw.put(1, protocolType);
	}

	void setMessageType(byte messageType)
	{
		raw.put(2, messageType);
	}

	byte getAddress()
	{
		return raw.get(0);
	}

	byte getProtocolType()
	{
		return raw.get(1);
	}

	byte getMessageType()
	{
		return raw.get(2);
	}

	// Copies bytes 0..limit of the payload, whatever its position, after the header
	void setPayload(ByteBuffer payload)
	{
		raw.position(HEADER_SIZE);
		for (int i = 0; i < payload.limit(); i++)
		{
			raw.put(payload.get(i));
		}
	}

	void appendPayload(byte b)
	{
		raw.put(b);
	}

	void removeCrc()
	{
		// Drops the two FCS bytes from the raw length; with fewer than two bytes appended the
		// position would go negative and ByteBuffer throws.
		raw.position(raw.position() - 2);
	}

	int getRawLength()
	{
		return raw.position();
	}

	// A view from the address on, positioned at the raw length (what FCS16 covers)
	ByteBuffer getRawBuffer()
	{
		// The duplicate shares the bytes, so writes through it change this frame, but its position
		// moves on its own.
		return raw.duplicate();
	}

	// A view from the first payload byte on, positioned at the payload length
	ByteBuffer getPayload()
	{
		ByteBuffer b = raw.duplicate();
		b.position(HEADER_SIZE);
		b = b.slice();
		// For a raw length of 10 the view is positioned at 7; below a raw length of 3 this throws.
		b.position(raw.position() - HEADER_SIZE);
		return b;
	}
}
