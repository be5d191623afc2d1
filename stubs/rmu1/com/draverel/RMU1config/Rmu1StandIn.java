// Stands in for the BLE programmer (RMU1PGM or RMU123PGM) and the RMU1 behind it, with an optional INT1
package com.draverel.RMU1config;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.util.Log;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Appears through Robolectric's Bluetooth shadows: it advertises to every LE scan, accepts the
 * GATT connection and pairing, offers the SPP_OVER_BLE characteristic, reads the MBP frames the
 * app writes and answers each on its own thread as notifications composed from its state.
 */
public class Rmu1StandIn extends BluetoothGattCallback implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor
{
	private static final String TAG = Rmu1StandIn.class.getSimpleName();
	private static final byte PGM = 0x03, RMU1 = 0x10, INT1 = 0x11;

	private final Rmu1Settings s;
	private final BluetoothDevice device;
	private final ScheduledExecutorService radio = Executors.newSingleThreadScheduledExecutor(r ->
	{
		Thread t = new Thread(r, TAG);
		t.setDaemon(true);
		return t;
	});
	private final Unit pgm, rmu, int1, le910;
	private final T_MBP_PACKET in = new T_MBP_PACKET(4200);
	private final long started = new Date().getTime();
	private boolean esc;
	private volatile boolean rebooting, linked, bonded;
	private byte gpsPower = 1, radioPower = 1;
	public volatile ByteBuffer int1Bond;	// what the INT1 was last told by a bond state command (0x30)
	public volatile int testTransmissions;	// test transmissions the RMU1 was asked for (0x20)

	private BluetoothGatt gatt;
	private BluetoothGattCallback app;
	private int mtu;
	private final BluetoothGattCharacteristic note = new BluetoothGattCharacteristic(BleDefinedUUIDs.Characteristic.SPP_OVER_BLE, BluetoothGattCharacteristic.PROPERTY_INDICATE, 0);

	/** One node on the link: the programmer, the RMU1, the INT1 or the RMU1's LE910 radio */
	private static class Unit
	{
		final byte[] eeprom = new byte[0x2000];
		boolean boot, locked, valid;
		int version, sum, length, faults, rtc;
		byte[] image;	// firmware written since the last erase, from its first address on
		int base;

		Unit(int version, boolean valid)
		{
			this.version = version;
			this.valid = valid;
		}

		void put(int at, MBP_STRUCTS.T_RECORD r)
		{
			r.compose().get(eeprom, at, r.size());
		}

		void write(int at, ByteBuffer p, int n)
		{
			if (image == null)
			{
				image = new byte[0];
				base = at;
			}
			if (at - base + n > image.length)
				image = Arrays.copyOf(image, at - base + n);
			p.get(image, at - base, n);
		}

		/** The image written becomes the application: its header's version, valid if its words add up */
		void install()
		{
			if (image == null || image.length < 512)
				return;
			ByteBuffer b = ByteBuffer.wrap(image).order(ByteOrder.LITTLE_ENDIAN);
			MBP_STRUCTS.T_FIRMWARE_HEADER h = new MBP_STRUCTS.T_FIRMWARE_HEADER(b);
			sum = 0;
			for (int i = 512; i < 512 + h.length && i + 4 <= image.length; i += 4)
				sum += b.getInt(i);
			valid = sum == h.checksum && image.length >= 512 + h.length;
			version = h.version;
			length = h.length;
		}
	}

	public Rmu1StandIn(Rmu1Settings settings)
	{
		s = settings;
		pgm = new Unit(s.pgmVersion, true);
		rmu = new Unit(s.appVersion, !s.bootOnly);
		int1 = new Unit(s.int1Version, true);
		le910 = new Unit(s.le910Version, true);
		rmu.boot = s.bootOnly;
		rmu.faults = s.faults;
		rmu.rtc = s.clockOffset;
		int1.faults = s.int1Faults;
		le910.sum = s.le910Checksum;
		pgm.put(0, new MBP_STRUCTS.T_PGMPARAM_PARAMETERS());
		MBP_STRUCTS.T_PARAM_PARAMETERS param = new MBP_STRUCTS.T_PARAM_PARAMETERS();
		for (int i = 0; i < 6; i++)
			if (s.limits[i] != null)
			{
				param.slot[i].configFlags = 7;
				param.slot[i].lowLimit = s.limits[i][0];
				param.slot[i].highLimit = s.limits[i][1];
			}
		rmu.put(0, param);
		rmu.put(0x800, new MBP_STRUCTS.T_PARAM_MFGDATA());
		rmu.put(0xFE0, new MBP_STRUCTS.T_PARAM_CAPDETECT());
		rmu.put(0x1000, new MBP_STRUCTS.T_PARAM_XLPARAMETERS());
		int1.put(0x800, new MBP_STRUCTS.T_PARAM_MFGDATA());
		MBP_STRUCTS.T_PARAM_MFGDATA mfg = new MBP_STRUCTS.T_PARAM_MFGDATA();
		mfg.optionFlags = s.mfgOptions;
		rmu.put(0x800, mfg);

		device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(s.address);
		ShadowBluetoothDevice shadow = Shadow.extract(device);
		shadow.setName(s.name);
		shadow.setCreatedBond(true);	// accepts the phone's pairing request
		shadow.setGattConnectionInterceptor(this);
		radio.scheduleWithFixedDelay(this::advertise, 0, 250, TimeUnit.MILLISECONDS);
	}

	/** Switches the stand-in off */
	public void stop()
	{
		radio.shutdownNow();
	}

	private void advertise()
	{
		BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
		boolean paired = device.getBondState() == BluetoothDevice.BOND_BONDED;
		if (paired && !bonded)	// the phone's pairing request went through, and its Bluetooth says so
			RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
					.putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED).putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_BONDING));
		bonded = paired;
		if (linked && (!s.inRange || ((ShadowBluetoothGatt) Shadow.extract(gatt)).isClosed()))
			dropLink();
		if (!s.inRange || rebooting || scanner == null)
			return;
		ShadowBluetoothLeScanner shadow = Shadow.extract(scanner);
		for (ScanCallback cb : shadow.getScanCallbacks())
			cb.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, -60, 0));
	}

	/** Closed by the phone or switched off while linked: the link drops and the phone's Bluetooth reports it */
	private void dropLink()
	{
		linked = false;
		((ShadowBluetoothGatt) Shadow.extract(gatt)).notifyDisconnection(s.address);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
	}

	/** The phone connects: offer the service and accept the link a moment later */
	@Override
	public void onNewGattConnection(BluetoothGatt g)
	{
		if (!s.inRange || rebooting)
			return;
		BluetoothGattService service = new BluetoothGattService(BleDefinedUUIDs.Service.SPP_OVER_BLE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic spp = new BluetoothGattCharacteristic(BleDefinedUUIDs.Characteristic.SPP_OVER_BLE,
				BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_INDICATE, BluetoothGattCharacteristic.PERMISSION_WRITE);
		spp.addDescriptor(new BluetoothGattDescriptor(BleDefinedUUIDs.Descriptor.CHAR_CLIENT_CONFIG,
				BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(spp);
		ShadowBluetoothGatt shadow = Shadow.extract(g);
		shadow.addDiscoverableService(service);
		shadow.allowCharacteristicNotification(spp);
		app = shadow.getGattCallback();
		shadow.setGattCallback(this);
		gatt = g;
		mtu = 23;
		radio.schedule(() ->
		{
			linked = true;
			shadow.notifyConnection(s.address);
		}, 50, TimeUnit.MILLISECONDS);
	}

	@Override
	public void onConnectionStateChange(BluetoothGatt g, int status, int state)
	{
		app.onConnectionStateChange(g, status, state);
	}

	@Override
	public void onServicesDiscovered(BluetoothGatt g, int status)
	{
		app.onServicesDiscovered(g, status);
	}

	@Override
	public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status)
	{
		app.onDescriptorWrite(g, d, status);
	}

	@Override
	public void onMtuChanged(BluetoothGatt g, int mtu, int status)
	{
		this.mtu = mtu;
		app.onMtuChanged(g, mtu, status);
	}

	/** A write reaches the unit: its bytes are read on the stand-in's thread */
	@Override
	public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status)
	{
		if (s.refusedWrites > 0)	// the programmer is busy: the write fails and nothing reaches the unit
		{
			s.refusedWrites--;
			app.onCharacteristicWrite(g, c, BluetoothGatt.GATT_FAILURE);
			return;
		}
		byte[] v = c.getValue();
		if (!radio.isShutdown())	// switched off, it hears nothing
			radio.execute(() -> receive(v));
		app.onCharacteristicWrite(g, c, status);
	}

	/** Frames run between 0x7E flags, 0x7D escapes the next byte, the FCS16 closes each frame */
	private void receive(byte[] bytes)
	{
		for (byte b : bytes)
		{
			if (b == 0x7E)
			{
				if (in.getRawLength() >= 5 && FCS16.fcs16_Verify(in.getRawBuffer()))
				{
					in.removeCrc();
					answer(in.getAddress(), in.getProtocolType(), in.getMessageType(), in.getPayload().flip().order(ByteOrder.LITTLE_ENDIAN));
				}
				in.resetRaw();
			}
			else if (b == 0x7D)
				esc = true;
			else
			{
				in.appendPayload(esc ? (byte) (b ^ 0x20) : b);
				esc = false;
			}
		}
	}

	/** The addressed unit answers code | 0x80, ack first, if it listens in that protocol */
	private void answer(byte addr, byte proto, byte code, ByteBuffer p)
	{
		Unit u = addr == PGM ? pgm : !s.powered ? null : addr == RMU1 ? rmu : addr == INT1 && s.int1 ? int1 : null;
		if (u == null || proto != (u.boot ? 0 : 1))
			return;
		Log.d(TAG, String.format("0x%02X to 0x%02X", code, addr));
		ByteBuffer r = ByteBuffer.allocate(1100).order(ByteOrder.LITTLE_ENDIAN);
		r.put((byte) 1);
		Unit fw = u == rmu && !u.boot ? le910 : u;	// the RMU1 application passes flash commands to its radio
		switch (code)
		{
			case 0x00:
			case 0x01:
				version(u, r);
				break;
			case 0x02:
				r.put(u.eeprom, p.getInt(), p.getInt());
				break;
			case 0x03:
				p.get(u.eeprom, p.getInt(), p.getInt());
				break;
			case 0x04:
			case 0x07:
				fw.image = null;
				break;
			case 0x06:
			case 0x09:
				fw.write(p.getInt(), p, p.getInt());
				break;
			case 0x0B:
				u.locked = true;
				break;
			case 0x0C:
				u.install();
				r.put((byte) (u.valid ? 1 : 0)).putInt(u.version).putInt(u.sum);
				break;
			case 0x0D:
				if (u == rmu)
					gps(r);
				break;
			case 0x0E:
				r.putFloat(s.batteryVolts).putFloat(s.batteryTemperature);
				break;
			case 0x0F:
				if (u != pgm)
					r.putInt(u.faults);
				break;
			case 0x14:
				gpsPower = p.get();
				break;
			case 0x15:
				u.rtc = p.getInt() - now();
				break;
			case 0x16:
				r.putInt(now() + u.rtc);
				break;
			case 0x1D:
				u.faults = 0;
				break;
			case 0x1F:
				readings(r);
				break;
			case 0x20:
				if (u == rmu)
					testTransmissions++;
				break;
			case 0x21:
				if (!s.lightSensor)
					return;
				r.putShort(s.lightLevels[0]).putShort(s.lightLevels[1]).putShort(s.lightLevels[2]);
				break;
			case 0x22:
				radioInfo(r);
				break;
			case 0x24:
				r.put(0, (byte) 0);	// every activation code is refused
				break;
			case 0x26:
				radioPower = p.get();
				break;
			case 0x30:
				if (u == int1)
					int1Bond = ByteBuffer.allocate(p.remaining()).put(p).flip();
				break;
			case 0x28:
				le910.install();
				r.put((byte) (le910.valid ? 1 : 0)).putInt(le910.version).putInt(le910.sum).putInt(le910.length);
				break;
		}
		send(addr, proto, code | 0x80, r);
		if (code == 0x0A)
			reboot(u);
	}

	private void version(Unit u, ByteBuffer r)
	{
		if (u == pgm)
			r.putInt(u.version).putInt(s.pgmBootVersion).putInt(s.pgmSerial).put((byte) 0);
		else if (u.boot)
			r.putShort((short) (u == rmu ? s.bootVersion : s.int1BootVersion)).put((byte) (u == rmu ? s.hwVersion : 1));
		else if (u == int1)	// storage used and total, board type, radio, run time, options, relay closed, cap installed, interrupting
			r.putInt(u.version).putInt(s.int1BootVersion).putInt(s.int1Serial).put((byte) 0).putInt(0).putInt(1 << 20)
					.put((byte) 1).put((byte) 0).putInt(runTime()).put((byte) 0).put((byte) 0).put((byte) 1).put((byte) 0)
					.putFloat(s.batteryTemperature).putFloat(s.batteryVolts);
		else
		{
			r.putInt(u.version).putInt(s.bootVersion).putInt(s.serialNumber).put((byte) 0).putInt(0).putInt(1 << 20);
			if (u.version >= 107)
				r.put((byte) s.hwVersion).put((byte) s.radioType);
			if (u.version >= 108)
				r.putInt(runTime());
			if (u.version >= 110)
				r.put((byte) s.options);	// options: 2 is a Lite unit
			if (u.version >= 117)	// sub-RMUs: bit 1 and index 0 are the INT1
				r.putInt(s.buildTime).put((byte) (s.int1 ? 2 : 0)).putInt(s.int1 ? int1.version : 0).put(new byte[24])
						.putInt(s.int1 ? s.int1Serial : 0).put(new byte[24]).put(new byte[7]);
			if (u.version >= 120)
				r.put((byte) s.cellModel);
		}
	}

	/** Slot flags come from the parameters the unit holds */
	private void readings(ByteBuffer r)
	{
		MBP_STRUCTS.T_PARAM_PARAMETERS param = new MBP_STRUCTS.T_PARAM_PARAMETERS(ByteBuffer.wrap(rmu.eeprom));
		byte[][] flags = new byte[5][6];	// disabled, over range +, over range -, limits on, limit violated
		for (int i = 0; i < 6; i++)
		{
			MBP_STRUCTS.T_PARAM_SLOT_PARAMETERS slot = param.slot[i];
			float v = s.readings[i];
			flags[0][i] = (byte) (~slot.configFlags & 1);
			flags[3][i] = (byte) ((slot.configFlags & 6) != 0 ? 1 : 0);
			flags[4][i] = (byte) ((slot.configFlags & 2) != 0 && v < slot.lowLimit || (slot.configFlags & 4) != 0 && v > slot.highLimit ? 1 : 0);
		}
		r.put((byte) 0);	// readings done
		for (float v : s.readings)
			r.putFloat(v);
		for (byte[] f : flags)
			r.put(f);
		if ((s.hwVersion & 0x1F) >= 4 && rmu.version > 116)	// the sub-RMUs' readings, the INT1's first
		{
			for (float v : s.int1Readings)
				r.putFloat(s.int1 ? v : 0);
			r.put(new byte[30 + 6 * 54]);
		}
	}

	private void gps(ByteBuffer r)
	{
		MBP_STRUCTS.T_GPSDATA_DEF g = new MBP_STRUCTS.T_GPSDATA_DEF();
		Calendar t = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		g.powerState = gpsPower;
		g.latitude = (int) (s.latitude * 1e7);
		g.longitude = (int) (s.longitude * 1e7);
		g.solValid = 1;
		g.utcYear = (short) t.get(Calendar.YEAR);
		g.utcMonth = (byte) (t.get(Calendar.MONTH) + 1);
		g.utcDay = (byte) t.get(Calendar.DAY_OF_MONTH);
		g.utcHours = (byte) t.get(Calendar.HOUR_OF_DAY);
		g.utcMinutes = (byte) t.get(Calendar.MINUTE);
		g.utcSeconds = (byte) t.get(Calendar.SECOND);
		g.satsInFix = 8;
		r.put(g.compose());
	}

	private void radioInfo(ByteBuffer r)
	{
		r.put((byte) s.radioType);
		if (s.radioType == 0)
		{
			r.put(new MBP_STRUCTS.T_STX_RADIOINFO().compose());
			return;
		}
		MBP_STRUCTS.T_RADIO_INFO info = new MBP_STRUCTS.T_RADIO_INFO();
		info.radioPowered = radioPower;
		info.rssi = 20;
		info.registration = 1;	// registered, home network
		r.put(info.compose());
	}

	/** The programmer drops the link and advertises again; the RMU1 and INT1 start in their bootloader */
	private void reboot(Unit u)
	{
		u.install();
		if (u == pgm)
		{
			rebooting = true;
			linked = false;
			ShadowBluetoothGatt shadow = Shadow.extract(gatt);
			radio.schedule(() -> shadow.notifyDisconnection(s.address), 100, TimeUnit.MILLISECONDS);
			radio.schedule(() -> rebooting = false, 2, TimeUnit.SECONDS);
			return;
		}
		u.boot = true;
		u.locked = false;
		radio.schedule(() -> u.boot = !u.valid || u.locked, 1, TimeUnit.SECONDS);	// a lock keeps the bootloader
	}

	/** Frames one reply and sends it as notifications of at most MTU - 3 bytes */
	private void send(byte addr, byte proto, int code, ByteBuffer r)
	{
		T_MBP_PACKET f = new T_MBP_PACKET(r.position() + 5);
		f.reset();
		f.setAddress(addr);
		f.setProtocolType(proto);
		f.setMessageType((byte) code);
		f.setPayload(r.flip());
		short fcs = FCS16.fcs16_Add(f.getRawBuffer());
		f.appendPayload((byte) FCS16.LOWBYTE(fcs));
		f.appendPayload((byte) FCS16.HIGHBYTE(fcs));
		ByteBuffer raw = f.getRawBuffer();
		ByteArrayOutputStream w = new ByteArrayOutputStream();
		w.write(0x7E);
		for (int i = 0; i < raw.position(); i++)
		{
			byte b = raw.get(i);
			if (b == 0x7E || b == 0x7D)
			{
				w.write(0x7D);
				b ^= 0x20;
			}
			w.write(b);
		}
		w.write(0x7E);
		byte[] frame = w.toByteArray();
		for (int i = 0; i < frame.length; i += mtu - 3)
		{
			byte[] v = Arrays.copyOfRange(frame, i, Math.min(frame.length, i + mtu - 3));
			note.setValue(v);
			app.onCharacteristicChanged(gatt, note, v);
		}
	}

	private static int now()
	{
		return (int) (new Date().getTime() / 1000);
	}

	private int runTime()
	{
		return (int) ((new Date().getTime() - started) / 1000);
	}
}
