package com.draverel.RMU1config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Interruption: the INT1's bond state */
@RunWith(RobolectricTestRunner.class)
public class InterruptionTest
{
	private Phone phone;

	@After
	public void switchOff()
	{
		phone.stop();
	}

	@Test
	public void bondStateGoesToTheInt1WithTheStagedCycleAndSchedule() throws Exception
	{
		Rmu1Settings unit = new Rmu1Settings();
		unit.int1 = true;
		phone = new Phone(unit);
		NavMenu menu = phone.start();
		phone.connect();
		// A cycle and schedule staged on the Interruption Settings screen, not yet written
		MBP_STRUCTS.T_PARAM_PARAMETERS staged = MBP_STRUCTS.rmu1Status.paramData;
		staged.interruptionCycleParams.cycleTime = 6000;
		staged.interruptionCycleParams.offTime = 1500;
		staged.interruptionScheduleParams.startTime = 1800000000;
		staged.interruptionScheduleParams.duration = 7200;

		phone.open(R.id.menu_interruption);
		assertTrue(menu.findViewById(R.id.bondOnBtn).isEnabled());
		phone.click("Bond Off");
		// The unit records nothing until the first bond write, so a non-null int1Bond means Bond
		// Off arrived.
		phone.waitUntil(() -> phone.standIn.int1Bond != null, 20);
		assertEquals(bond(1, staged), phone.standIn.int1Bond);
		phone.click("Bond On");
		// int1Bond is already set by Bond Off, so this waits on its state byte, 0 for Bond On.
		phone.waitUntil(() -> phone.standIn.int1Bond.get(0) == 0, 20);
		assertEquals(bond(0, staged), phone.standIn.int1Bond);

		// Unplugged, the INT1 is gone from the next exchange and the buttons are no longer offered
		unit.int1 = false;
		phone.open(R.id.menu_detailed_status);
		phone.waitUntil(() -> !MBP_STRUCTS.rmu1Status.isSubRmuDetected(), 20);
		phone.open(R.id.menu_interruption);
		assertFalse(menu.findViewById(R.id.bondOnBtn).isEnabled());
		assertFalse(menu.findViewById(R.id.bondOffBtn).isEnabled());
	}

	/** What the INT1 is sent: the state byte, 0 for bond on, then the cycle and the schedule */
	private static ByteBuffer bond(int state, MBP_STRUCTS.T_PARAM_PARAMETERS param)
	{
		// The state byte plus the composed cycle and schedule must fit in 21 bytes, or put()
		// overflows. flip() leaves only the written bytes for equals().
		return ByteBuffer.allocate(21).put((byte) state).put(param.interruptionCycleParams.compose())
				.put(param.interruptionScheduleParams.compose()).flip();
	}
}
