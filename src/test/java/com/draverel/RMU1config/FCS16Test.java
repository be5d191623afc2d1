/*
 * Checks that a little-endian frame of five bytes followed by its own FCS verifies, and fails once
 * one of those bytes changes.
 */
package com.draverel.RMU1config;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;

public class FCS16Test
{
	@Test
	public void acceptsAFrameCarryingItsOwnFcsAndRefusesAChangedByte()
	{
		ByteBuffer frame = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
		frame.put(new byte[] { 0x10, 0x01, 0x05, (byte) 0x7E, (byte) 0xC3 });
		frame.putShort(FCS16.fcs16_Add(frame));
		assertTrue(FCS16.fcs16_Verify(frame));

		// Changes 0x7E to 0x7D at index 3 but leaves the stored FCS unchanged.
		frame.put(3, (byte) 0x7D);
		assertFalse(FCS16.fcs16_Verify(frame));
	}
}
