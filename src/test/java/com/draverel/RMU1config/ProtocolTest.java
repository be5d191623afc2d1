/*
 * Checks two paths of the RMU1 protocol. A configuration written by composeConfigData must load
 * back through loadConfigData, and a flipped bit or a lost byte must be refused. A battery reply
 * framed by frame() must land in the shared MBP_STRUCTS.rmu1Status through Mbp.RxProcess, and a
 * frame whose FCS no longer matches must be refused without blocking the next one.
 */
package com.draverel.RMU1config;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProtocolTest
{
	@Test
	public void configurationFileRoundTripsAndDamagedFilesAreRefused()
	{
		Rmu1Status status = new Rmu1Status();
		status.paramData.latitude = 45.5f;
		status.paramData.setChannel(3);
		status.paramXlData.slot[0][2].highLimit = 12.5f;
		byte[] file = status.composeConfigData();

		Rmu1Status loaded = new Rmu1Status();
		assertEquals(Rmu1Status.LoadConfigDataErrors.Success, loaded.loadConfigData(file, false));
		assertEquals(0, loaded.paramData.compareTo(status.paramData));
		assertEquals(0, loaded.paramXlData.compareTo(status.paramXlData));
		assertEquals(45.5f, loaded.paramData.latitude, 0f);

		// An old file holds the parameters alone: they load, the XL parameters take their defaults
		assertEquals(Rmu1Status.LoadConfigDataErrors.NoParamXlData, loaded.loadConfigData(Arrays.copyOf(file, file.length - 3118), false));
		assertEquals(0, loaded.paramData.compareTo(status.paramData));
		assertEquals(0, loaded.paramXlData.compareTo(new Rmu1Status().paramXlData));

		byte[] damaged = file.clone();
		// One flipped bit at offset 100 must be caught as a parsing error, not loaded.
		damaged[100] ^= 0x01;
		assertEquals(Rmu1Status.LoadConfigDataErrors.ParsingError, loaded.loadConfigData(damaged, false));
		assertEquals(Rmu1Status.LoadConfigDataErrors.ParsingError, loaded.loadConfigData(Arrays.copyOf(file, file.length - 1), false));
	}

	@Test
	public void replyFrameLandsInTheStatusAndABadFcsIsRefused()
	{
		Mbp mbp = new Mbp(Robolectric.setupService(BTService.class));
		// RMU1 (0x10), application protocol 1, battery reply 0x8E: ack, volts, temperature. The volts
		// carry 0x7D and 0x7E, which travel escaped.
		ByteBuffer raw = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
		// The header is at 0-3, the volts at 4-7, the temperature at 8-11 and the FCS at 12-13.
		// Little-endian, the volts go out as 7D 7E 50 41.
		raw.put((byte) 0x10).put((byte) 1).put((byte) 0x8E).put((byte) 0).putInt(0x41507E7D).putFloat(21.5f);
		raw.putShort(FCS16.fcs16_Add(raw));

		assertEquals(Mbp.MbpError.Success, mbp.RxProcess(new ByteArrayInputStream(frame(raw))));
		// Comparing the raw bits shows that the two escaped bytes came back unchanged.
		assertEquals(Float.intBitsToFloat(0x41507E7D), MBP_STRUCTS.rmu1Status.batteryVolts, 0f);
		assertEquals(21.5f, MBP_STRUCTS.rmu1Status.batteryTemperature, 0f);

		// An absolute put leaves the position at 14 and the FCS unchanged, so the frame is still
		// 14 bytes long but its checksum no longer matches.
		raw.put(5, (byte) 0x55);
		assertEquals(Mbp.MbpError.CrcError, mbp.RxProcess(new ByteArrayInputStream(frame(raw))));

		// The damaged frame is dropped: the next good one lands
		raw.put(5, (byte) 0x7E).putFloat(8, 18.5f).position(12);
		raw.putShort(FCS16.fcs16_Add(raw));
		assertEquals(Mbp.MbpError.Success, mbp.RxProcess(new ByteArrayInputStream(frame(raw))));
		assertEquals(18.5f, MBP_STRUCTS.rmu1Status.batteryTemperature, 0f);
	}

	// Flags and escapes as a device sends them
	private static byte[] frame(ByteBuffer raw)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0x7E);
		for (int i = 0; i < raw.position(); i++)
		{
			// The mask makes negative bytes compare as 0x7E and 0x7D.
			int b = raw.get(i) & 0xFF;
			if (b == 0x7E || b == 0x7D)
			{
				out.write(0x7D);
				// For example, 0x7E travels as 7D 5E and 0x7D as 7D 5D.
				b ^= 0x20;
			}
			out.write(b);
		}
		out.write(0x7E);
		return out.toByteArray();
	}
}
