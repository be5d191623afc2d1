/*
 * Builds a read-only status table for an RMU1 unit from the shared MBP_STRUCTS.rmu1Status data.
 * When the BT service connects, or an MBP message arrives, the setup methods rebuild parallel
 * title and detail lists for each section. updateUI then has the inner adapter clear its rows and
 * refill them through loadData, with a separator after each section. Each title list holds its
 * heading at index 0, so its detail list must hold exactly one fewer entry. getView greys out the
 * INT1 sections when the sub unit is absent, using two row positions it records while drawing
 * headings.
 */
package com.draverel.RMU1config;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DetailedStatus extends TableViewContainer
{
	/****************************  Class variables  *****************************/

	// Class tag
	String TAG = DetailedStatus.class.getSimpleName();

	// Arrays of information labels
	private final ArrayList<String> unitInfoTitles = new ArrayList<>(Arrays.asList(("UNIT INFO"), ("Serial"), ("Unit Type"), ("App Firmware"), ("Boot Firmware"), ("Run Time")));
	/**
	 * loadData pairs title i with detail i-1, so the detail list for this section must get exactly
	 * four values, one each for Potential, Temperature, Low Limit and Dead Limit.
	 */
	private final ArrayList<String> batteryStatusTitles = new ArrayList<>(Arrays.asList(("BATTERY STATUS"), ("Potential"), ("Temperature"), ("Low Limit"), ("Dead Limit")));
	private final ArrayList<String> realTimeClockTitles = new ArrayList<>(Arrays.asList(("REAL TIME CLOCK"), ("Local Time"), ("UTC Time")));
	private final ArrayList<String> calibrationTitles = new ArrayList<>(Arrays.asList(("CALIBRATION"), ("Date"), ("Temperature")));

	// Arrays of information labels for the INT1 sub unit
	private final ArrayList<String> int1InfoTitles = new ArrayList<>(Arrays.asList(("INT1 INFO"), ("Serial"), ("Unit Type"), ("App Firmware"), ("Boot Firmware"), ("Run Time")));
	/**
	 * Shaped the same as the main unit lists. Their detail lists are filled only when showSubRmus
	 * is set, and updateData only loads them under the same condition.
	 */
	private final ArrayList<String> int1BatteryStatusTitles = new ArrayList<>(Arrays.asList(("INT1 BATTERY STATUS"), ("Potential"), ("Temperature"), ("Low Limit"), ("Dead Limit")));
	private final ArrayList<String> int1RealTimeClockTitles = new ArrayList<>(Arrays.asList(("INT1 REAL TIME CLOCK"), ("Local Time"), ("UTC Time")));
	private final ArrayList<String> int1CalibrationTitles = new ArrayList<>(Arrays.asList(("INT1 CALIBRATION"), ("Date"), ("Temperature")));

	/**
	 * The capacity of 2 is only a starting size; these lists grow as needed, and
	 * setupStaticDetails clears and refills them on every update.
	 */
	private final ArrayList<String> unitInfoDetails = new ArrayList<>(2);
	private final ArrayList<String> batteryStatusDetails = new ArrayList<>(2);
	private final ArrayList<String> realTimeClockDetails = new ArrayList<>(2);
	private final ArrayList<String> calibrationDetails = new ArrayList<>(2);
	private final ArrayList<String> int1InfoDetails = new ArrayList<>(2);
	private final ArrayList<String> int1BatteryStatusDetails = new ArrayList<>(2);
	private final ArrayList<String> int1RealTimeClockDetails = new ArrayList<>(2);
	private final ArrayList<String> int1CalibrationDetails = new ArrayList<>(2);

	/**
	 * The comms and GPS titles are built at run time because their row count depends on the radio
	 * type, the GPS power state and which result counters are non-zero.
	 */
	private ArrayList<String> commsStatusTitles = new ArrayList<>();
	private ArrayList<String> commsStatusDetails = new ArrayList<>();
	/**
	 * Has no matching title list; updateData shows each entry as a single-text item under a fixed
	 * FACTORY OPTIONS heading.
	 */
	private ArrayList<String> factoryOptionsDetails = new ArrayList<>();
	private ArrayList<String> gpsStatusTitles = new ArrayList<>();
	private final ArrayList<String> gpsStatusDetails = new ArrayList<>();

	/**
	 * Adapter positions that bound the greyed INT1 range: the first disabled INT1 heading, and the
	 * FACTORY OPTIONS heading. MAX_VALUE means not yet seen, which makes the start test in getView
	 * fail for every row.
	 */
	private int int1DisableStartPosition = Integer.MAX_VALUE, int1DisableEndPosition = Integer.MAX_VALUE;

	// The adapter for the table
	private DetailedStatusAdapter mAdapter;

	/************************  Class instance methods  **************************/

	/* Constructor */
	public DetailedStatus()
	{
		Log.d(TAG, "New Detailed Status View");
	}

	/* Creates a new instance of this fragment */
	public static DetailedStatus newInstance()
	{
		return new DetailedStatus();
	}

	/* Gets the tag */
	@Override
	public final String getTAG()
	{
		return TAG;
	}

	/* Handles MBP Messages from BTService */
	@Override
	public void mMbpUpdateReceiver(Context context, Intent intent)
	{
		// The lists are rebuilt before updateUI, so the adapter reloads from values that reflect
		// the message just received.
		setupStaticDetails();
		setupRadiotypeText();
		setupGpsText();
		setupFactoryOptions();
		updateUI();
	}

	/* Activity create. */
	@Override
	public void onActivityCreated(Bundle savedInstance)
	{
		super.onActivityCreated(savedInstance);
		// The adapter exists only from this point on; until then updateUI returns early.
		mAdapter = new DetailedStatusAdapter(getContext());
		setListAdapter(mAdapter);
	}

	/* Called when this fragment resumes. */
	@Override
	public void onResume()
	{
		super.onResume();
		// Re-attaches the adapter and reloads it so the rows reflect any status read while the
		// fragment was paused.
		setListAdapter(mAdapter);
		updateUI();
	}

	/* Called when the BTService is connected. */
	@Override
	public void onBtServiceConnected(BTService btService)
	{
		super.onBtServiceConnected(btService);
		// The section lists are built from the status read so far. ReadDetailedStatus requests
		// new data, and mMbpUpdateReceiver rebuilds the lists as its replies come in.
		setupStaticDetails();
		setupRadiotypeText();
		setupGpsText();
		setupFactoryOptions();

		// With no live connection, no read is requested and the table shows whatever rmu1Status
		// already holds.
		if(mBTService.isConnected())
			mBTService.mMbp.ReadDetailedStatus();

		updateUI();
	}


	///////////////////////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////  User Interface  ///////////////////////////////////////

	/* Updates the UI. */
	@Override
	public void updateUI(){
		// The title is set even when the adapter or the service is not yet available.
		setTitle(R.string.title_detailed_status);

		if(mAdapter == null || mBTService == null)
			return;

		mAdapter.updateData();
	}
	/* Rows of this screen do nothing when clicked. */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id){}


	/* Adds a heading row followed by one row per title/detail pair. */
	public void loadData(CustomListAdapter adapter,final ArrayList<String> titles, final ArrayList<String> details){

		// For example, the six unit-info titles need five details. On a mismatch, the whole
		// section, heading included, is left out and only a log line is written.
		if(titles.size() - 1 != details.size()) {
			Log.e(TAG, "Error in loading data... title size = " + titles.size() + ", detail size = " + details.size());
			return;
		}

		adapter.addItem("TABLE_KEY_HEADING", titles.get(0));

		// Starts at 1 because index 0 is the heading; detail i-1 is the value for title i.
		for(int i = 1; i < titles.size(); i++)
			adapter.addItem("TABLE_KEY_ITEM", titles.get(i),details.get(i-1));
	}

	/**
	 * Rebuilds the comms lists from radioType: 0 for STX, 1 for Iridium, 2 for cellular, and any
	 * other value gives a single "Unknown" row. Both lists are cleared first so that repeated
	 * calls do not append duplicate rows.
	 */
	private void setupRadiotypeText()
	{
		commsStatusTitles.clear();
		commsStatusDetails.clear();

		// The heading goes into the titles only, which keeps the titles one entry longer than the
		// details, as loadData requires.
		commsStatusTitles.add("COMMS STATUS");

		switch(MBP_STRUCTS.rmu1Status.radioType) {
			// STX radio info
			case 0:
				commsStatusTitles.add("Radio Type");
				commsStatusDetails.add("Globalstar Satellite");

				commsStatusTitles.add("ESN");
				// The ESN is shown as unitID with a "0-" prefix.
				commsStatusDetails.add("0-" + MBP_STRUCTS.rmu1Status.stxRadioInfo.configInfo.unitID);

				commsStatusTitles.add("Firmware");
				commsStatusDetails.add(String.format(Locale.ENGLISH, "%.02f", MBP_STRUCTS.rmu1Status.stxRadioInfo.configInfo.unitID/100.0F));

				commsStatusTitles.add("RF Channel");
				commsStatusDetails.add(String.format(Locale.ENGLISH, "%d", MBP_STRUCTS.rmu1Status.stxRadioInfo.configInfo.rfChannel));

				commsStatusTitles.add("TX Tries");
				commsStatusDetails.add(String.format(Locale.ENGLISH, "%d", MBP_STRUCTS.rmu1Status.stxRadioInfo.configInfo.tries));

				commsStatusTitles.add("Min Interval");
				commsStatusDetails.add(String.format(Locale.ENGLISH, "%d", MBP_STRUCTS.rmu1Status.stxRadioInfo.configInfo.minInterval));

				commsStatusTitles.add("Max Interval");
				commsStatusDetails.add(String.format(Locale.ENGLISH, "%d", MBP_STRUCTS.rmu1Status.stxRadioInfo.configInfo.maxInterval));

				commsStatusTitles.add("Bursts Remaining");
				commsStatusDetails.add(String.format(Locale.ENGLISH, "%d", MBP_STRUCTS.rmu1Status.stxRadioInfo.burstsRemaining));

				commsStatusTitles.add("Init Failures");
				commsStatusDetails.add(String.format(Locale.ENGLISH, "%d", MBP_STRUCTS.rmu1Status.stxRadioInfo.initFailures));

				commsStatusTitles.add("TX Attempts");
				commsStatusDetails.add(String.format(Locale.ENGLISH, "%d", MBP_STRUCTS.rmu1Status.stxRadioInfo.transmissionAttempts));

				commsStatusTitles.add("TX Failures");
				commsStatusDetails.add(String.format(Locale.ENGLISH, "%d", MBP_STRUCTS.rmu1Status.stxRadioInfo.transmissionFailures));

				commsStatusTitles.add("Comms Re-tries");
				commsStatusDetails.add(String.format(Locale.ENGLISH, "%d", MBP_STRUCTS.rmu1Status.stxRadioInfo.commsFailures));
				break;

			// Iridium radio info
			case 1: {
				int txPercent;
				float RSSIDecimal;
				// Use the last RSSI while the radio is powered off
				byte rssi = (MBP_STRUCTS.rmu1Status.iridiumRadioInfo.radioPowered != 0) ? MBP_STRUCTS.rmu1Status.iridiumRadioInfo.rssi : MBP_STRUCTS.rmu1Status.iridiumRadioInfo.lastRSSI;
				// Sanity check RSSI
				RSSIDecimal = (rssi > 31) ? 0 : rssi;
				// An RSSI above 31 counts as 0. The percentage is 100*r/31, truncated, so r=31
				// gives 100% and r=15 gives 48%.
				txPercent = (int) ((100 * RSSIDecimal) / 31);
				txPercent = (txPercent > 100) ? 100 : txPercent;
				// Maps r onto -117..-107 dBm. For r=15, 10*15/31 - 117 = -112.16, which the int
				// cast truncates to -112.
				int RSSI = (int) ((10 * RSSIDecimal / 31) - 117);

				// Sanity check last reg code
				if (MBP_STRUCTS.rmu1Status.iridiumRadioInfo.registration > 5) {
					// This writes into the shared struct, so the value 0 persists for anything
					// that reads registration later.
					MBP_STRUCTS.rmu1Status.iridiumRadioInfo.registration = 0;
				}

				commsStatusTitles.add("Radio Type");
				commsStatusDetails.add("Iridium Satellite");

				commsStatusTitles.add("Power Status");
				commsStatusDetails.add(MBP_STRUCTS.rmu1Status.iridiumRadioInfo.radioPowered != 0 ? "On" : "Off");

				// The title follows the same power check as the rssi choice above, so a
				// powered-off radio reports its last reading.
				commsStatusTitles.add(MBP_STRUCTS.rmu1Status.iridiumRadioInfo.radioPowered == 0 ? "Last RSSI" : "RSSI");
				commsStatusDetails.add(String.format(Locale.ENGLISH, "%d%% %ddBm", txPercent, RSSI));

				commsStatusTitles.add("IMEI");
				commsStatusDetails.add(MBP_STRUCTS.toString(MBP_STRUCTS.rmu1Status.iridiumRadioInfo.imei));

				commsStatusTitles.add("Firmware");
				commsStatusDetails.add(MBP_STRUCTS.toString(MBP_STRUCTS.rmu1Status.iridiumRadioInfo.revision));

				commsStatusTitles.add("Radio On Time");
				// Converts milliseconds to seconds with three decimals, so 12345 ms shows as
				// "12.345s".
				commsStatusDetails.add(String.format(Locale.ENGLISH, "%.03fs", MBP_STRUCTS.rmu1Status.iridiumRadioInfo.accumulatedOnTimeMilliseconds / 1000.0F));

				commsStatusTitles.add("Init Failures");
				commsStatusDetails.add(String.format(Locale.ENGLISH, "%d", MBP_STRUCTS.rmu1Status.iridiumRadioInfo.radioInitFailureCount));

				commsStatusTitles.add("Exchange Fails");
				commsStatusDetails.add(String.format(Locale.ENGLISH, "%d", MBP_STRUCTS.rmu1Status.iridiumRadioInfo.txExchangeFailures));

				commsStatusTitles.add("TX Submitted");
				commsStatusDetails.add(String.format(Locale.ENGLISH, "%d", MBP_STRUCTS.rmu1Status.iridiumRadioInfo.txMessagesSubmitted));

				commsStatusTitles.add("TX Failed");
				commsStatusDetails.add(String.format(Locale.ENGLISH, "%d", MBP_STRUCTS.rmu1Status.iridiumRadioInfo.txMessagesFailed));

				commsStatusTitles.add("TX Tries");
				commsStatusDetails.add(String.format(Locale.ENGLISH, "%d", MBP_STRUCTS.rmu1Status.iridiumRadioInfo.txMessageTries));

				commsStatusTitles.add("Rx Messages");
				commsStatusDetails.add(String.format(Locale.ENGLISH, "%d", MBP_STRUCTS.rmu1Status.iridiumRadioInfo.rxMessagesReceived));

				// Only non-zero result-code counters get a row, with the code index zero-padded to
				// two digits, for example "TX result[03]".
				for (int i = 0; i < MBP_STRUCTS.rmu1Status.iridiumRadioInfo.txResultCodeCount.length; i++) {
					if (MBP_STRUCTS.rmu1Status.iridiumRadioInfo.txResultCodeCount[i] != 0) {
						commsStatusTitles.add(String.format(Locale.ENGLISH, "TX result[%02d]", i));
						commsStatusDetails.add(String.format(Locale.ENGLISH, "%d", MBP_STRUCTS.rmu1Status.iridiumRadioInfo.txResultCodeCount[i]));
					}
				}
				break;
			}
			// SMS radio info
			case 2: {
				int txPercent;
				float RSSIDecimal;
				// Sanity check RSSI
				RSSIDecimal = (MBP_STRUCTS.rmu1Status.iridiumRadioInfo.rssi > 31) ? 0
						: MBP_STRUCTS.rmu1Status.iridiumRadioInfo.rssi;
				// Cellular uses the same 0..31 clamp and percentage, read from the
				// iridiumRadioInfo struct, but no last-RSSI fallback.
				txPercent = (int) ((100 * RSSIDecimal) / 31);
				txPercent = (txPercent > 100) ? 100 : txPercent;
				// dBm is 2*r - 113, so r=0 gives -113, r=15 gives -83 and r=31 gives -51.
				int RSSI = (int) ((2 * RSSIDecimal) - 113);

				// Sanity check last reg code
				if (MBP_STRUCTS.rmu1Status.iridiumRadioInfo.registration > 5) {
					MBP_STRUCTS.rmu1Status.iridiumRadioInfo.registration = 0;
				}

				commsStatusTitles.add("Radio Type");
				commsStatusDetails.add("Cellular");

				commsStatusTitles.add("RSSI");
				commsStatusDetails.add(String.format(Locale.ENGLISH, "%d%% %ddBm", txPercent, RSSI));

				commsStatusTitles.add("Radio IMEI");
				commsStatusDetails.add(MBP_STRUCTS.toString(MBP_STRUCTS.rmu1Status.iridiumRadioInfo.imei));

				commsStatusTitles.add("Radio Firmware");
				commsStatusDetails.add(MBP_STRUCTS.toString(MBP_STRUCTS.rmu1Status.iridiumRadioInfo.revision));

				commsStatusTitles.add("SIM ID");
				commsStatusDetails.add(MBP_STRUCTS.toString(MBP_STRUCTS.rmu1Status.iridiumRadioInfo.sim));

				commsStatusTitles.add("SIM IMSI");
				commsStatusDetails.add(MBP_STRUCTS.toString(MBP_STRUCTS.rmu1Status.iridiumRadioInfo.imsi));

				commsStatusTitles.add("Cell Registration");
				// The registration value indexes the string table, and it was limited to at most 5
				// just above.
				commsStatusDetails.add(
						MBP_STRUCTS.SMS_REGISTRATION_STRINGS[MBP_STRUCTS.rmu1Status.iridiumRadioInfo.registration]);

				commsStatusTitles.add("Cell Site");
				commsStatusDetails.add(MBP_STRUCTS.toString(MBP_STRUCTS.rmu1Status.iridiumRadioInfo.cellinfo));
				break;
			}

			// Only the radio type row is added here, so the section shows a heading and one row.
			default:
				commsStatusTitles.add("Radio Type");
				commsStatusDetails.add("Unknown");
				break;
		}
	}

	/**
	 * Rebuilds the option lines from optionFlags. A zero value yields only the sub RMU count;
	 * otherwise each flag adds one line. CAP REPORTS is listed when IsFlagSet reports value 2 as
	 * not set, which is the opposite of the other flags.
	 */
	private void setupFactoryOptions()
	{
		factoryOptionsDetails.clear();

		if(MBP_STRUCTS.rmu1Status.mfgData.optionFlags == 0)
		{
			// With no flags at all, this line appears whatever showSubRmus is; with any flag set,
			// it appears only when showSubRmus is true.
			factoryOptionsDetails.add("Max Sub RMU count: 7");
		}
		else
		{
			if (!MBP_STRUCTS.IsFlagSet(MBP_STRUCTS.rmu1Status.mfgData.optionFlags, 2))
				factoryOptionsDetails.add("CAP REPORTS (OPT2)");

			if (MBP_STRUCTS.IsFlagSet(MBP_STRUCTS.rmu1Status.mfgData.optionFlags, 8))
				factoryOptionsDetails.add("DATALOGGER (OPT3)");

			if (MBP_STRUCTS.IsFlagSet(MBP_STRUCTS.rmu1Status.mfgData.optionFlags, 128))
				factoryOptionsDetails.add("DIGITAL IN REPORTS (OPT4)");

			if (MBP_STRUCTS.IsFlagSet(MBP_STRUCTS.rmu1Status.mfgData.optionFlags, 256))
				factoryOptionsDetails.add("AC PEAK DETECTOR (OPT5)");

			if (MBP_STRUCTS.IsFlagSet(MBP_STRUCTS.rmu1Status.mfgData.optionFlags, 512))
				factoryOptionsDetails.add("SET EXCEPTION LIMITER");

			if (MBP_STRUCTS.IsFlagSet(MBP_STRUCTS.rmu1Status.mfgData.optionFlags, 1))
				factoryOptionsDetails.add("NO LIMIT REPORTS");

			if (MBP_STRUCTS.IsFlagSet(MBP_STRUCTS.rmu1Status.mfgData.optionFlags, 4))
				factoryOptionsDetails.add("LOCKED SCHEDULE");

			if (MBP_STRUCTS.IsFlagSet(MBP_STRUCTS.rmu1Status.mfgData.optionFlags, 16))
				factoryOptionsDetails.add("FACTORY SIM");

			if (MBP_STRUCTS.IsFlagSet(MBP_STRUCTS.rmu1Status.mfgData.optionFlags, 32))
				factoryOptionsDetails.add("UNLOCKED TIMING");

			// Integer.MIN_VALUE has only the sign bit set, the top bit of the 32-bit value.
			if (MBP_STRUCTS.IsFlagSet(MBP_STRUCTS.rmu1Status.mfgData.optionFlags, Integer.MIN_VALUE))
				factoryOptionsDetails.add("PROTOTYPE");

			if(MBP_STRUCTS.rmu1Status.showSubRmus)
				factoryOptionsDetails.add("Max Sub RMU count: 7");
		}
	}

	/**
	 * gpsStatusDetails is also cleared by setupStaticDetails; both callers run that method first,
	 * so this method must come after it or the GPS details would be wiped.
	 */
	private void setupGpsText()
	{
		gpsStatusTitles.clear();
		gpsStatusDetails.clear();

		gpsStatusTitles.add("GPS STATUS");

		gpsStatusTitles.add("Power State");
		// A zero powerState selects the "Last ..." titles below and the shorter powered-off
		// layout.
		gpsStatusDetails.add(MBP_STRUCTS.rmu1Status.gpsInfo.powerState == 0 ? "Off" : "On");

		gpsStatusTitles.add(MBP_STRUCTS.rmu1Status.gpsInfo.powerState == 0 ? "Last Latitude" : "Latitude");
		// Latitude and longitude are stored scaled by 10,000,000, so 473977418 prints as
		// "47.39774".
		gpsStatusDetails.add(String.format(Locale.ENGLISH, "%.05f ", MBP_STRUCTS.rmu1Status.gpsInfo.latitude/10000000.0));

		gpsStatusTitles.add(MBP_STRUCTS.rmu1Status.gpsInfo.powerState == 0 ? "Last Longitude" : "Longitude");
		gpsStatusDetails.add(String.format(Locale.ENGLISH, "%.05f ", MBP_STRUCTS.rmu1Status.gpsInfo.longitude/10000000.0));

		gpsStatusTitles.add(MBP_STRUCTS.rmu1Status.gpsInfo.powerState == 0 ? "Last Altitude" : "Altitude");
		// Altitude is stored in hundredths, so 12345 prints as "123.45 m".
		gpsStatusDetails.add(String.format(Locale.ENGLISH, "%.02f m", MBP_STRUCTS.rmu1Status.gpsInfo.altitude/100.0));

		if(MBP_STRUCTS.rmu1Status.gpsInfo.powerState != 0){
			gpsStatusTitles.add("Position Valid");
			// The position counts as valid only when both solValid and hdopValid are non-zero.
			gpsStatusDetails.add((MBP_STRUCTS.rmu1Status.gpsInfo.solValid != 0) && (MBP_STRUCTS.rmu1Status.gpsInfo.hdopValid != 0) ? "Yes" : "No");

			gpsStatusTitles.add("Time");
			gpsStatusDetails.add(String.format(Locale.ENGLISH, "%04d/%02d/%02d %02d:%02d:%02d (UTC)", MBP_STRUCTS.rmu1Status.gpsInfo.utcYear, MBP_STRUCTS.rmu1Status.gpsInfo.utcMonth, MBP_STRUCTS.rmu1Status.gpsInfo.utcDay, MBP_STRUCTS.rmu1Status.gpsInfo.utcHours, MBP_STRUCTS.rmu1Status.gpsInfo.utcMinutes, MBP_STRUCTS.rmu1Status.gpsInfo.utcSeconds));

			gpsStatusTitles.add("Time Valid");
			// Time Valid depends only on whether timeMarkSeconds is non-zero.
			gpsStatusDetails.add(MBP_STRUCTS.rmu1Status.gpsInfo.timeMarkSeconds == 0 ? "No" : "Yes");

			gpsStatusTitles.add("Sats in Fix");
			gpsStatusDetails.add(MBP_STRUCTS.toString(MBP_STRUCTS.rmu1Status.gpsInfo.satsInFix));

			gpsStatusTitles.add("Sats Tracked");
			gpsStatusDetails.add(MBP_STRUCTS.toString(MBP_STRUCTS.rmu1Status.gpsInfo.satsTracked));

			// Sort satellites by descending C/No, keeping SVIDs paired with their SNR
			int i, j;
			// A bubble sort over indices 0..11. Each pass walks from index 11 toward index 0,
			// swapping when the later SNR is larger, so high values move to the front. For
			// example, snr {10, 35} at indices 0 and 1 swap when j reaches 10. The byte comparison
			// is signed. The sort changes the shared arrays in place, so every later reader sees
			// the sorted order.
			for (i = 0; i < 11; i++)
			{
				for (j = 0; j < 11 - i; j++)
				{
					if (MBP_STRUCTS.rmu1Status.gpsInfo.snr[11 - j] > MBP_STRUCTS.rmu1Status.gpsInfo.snr[11 - j - 1])
					{
						byte temp = MBP_STRUCTS.rmu1Status.gpsInfo.snr[11 - j];
						MBP_STRUCTS.rmu1Status.gpsInfo.snr[11 - j] = MBP_STRUCTS.rmu1Status.gpsInfo.snr[11 - j - 1];
						MBP_STRUCTS.rmu1Status.gpsInfo.snr[11 - j - 1] = temp;

						// The svid array is swapped in the same step, so each satellite ID stays
						// at the same index as its SNR.
						temp = MBP_STRUCTS.rmu1Status.gpsInfo.svid[11 - j];
						MBP_STRUCTS.rmu1Status.gpsInfo.svid[11 - j] = MBP_STRUCTS.rmu1Status.gpsInfo.svid[11 - j - 1];
						MBP_STRUCTS.rmu1Status.gpsInfo.svid[11 - j - 1] = temp;
					}
				}
			}
			gpsStatusTitles.add("SVID");
			gpsStatusDetails.add(MBP_STRUCTS.toDecString(MBP_STRUCTS.rmu1Status.gpsInfo.svid));

			gpsStatusTitles.add("C/No");
			gpsStatusDetails.add(MBP_STRUCTS.toDecString(MBP_STRUCTS.rmu1Status.gpsInfo.snr));
		}
		else
		{
			// A powered-off GPS shows only the last UTC time, with no position-quality or
			// satellite rows.
			gpsStatusTitles.add("Last Time");
			gpsStatusDetails.add(String.format(Locale.ENGLISH, "%04d/%02d/%02d %02d:%02d:%02d (UTC)", MBP_STRUCTS.rmu1Status.gpsInfo.utcYear, MBP_STRUCTS.rmu1Status.gpsInfo.utcMonth, MBP_STRUCTS.rmu1Status.gpsInfo.utcDay, MBP_STRUCTS.rmu1Status.gpsInfo.utcHours, MBP_STRUCTS.rmu1Status.gpsInfo.utcMinutes, MBP_STRUCTS.rmu1Status.gpsInfo.utcSeconds));
		}
	}

	/* Fills the detail lists with the static unit information. */
	private void setupStaticDetails(){
		// Clears gpsStatusDetails as well; setupGpsText refills it afterwards in both callers.
		unitInfoDetails.clear();
		gpsStatusDetails.clear();
		batteryStatusDetails.clear();
		realTimeClockDetails.clear();
		calibrationDetails.clear();
		int1InfoDetails.clear();
		int1BatteryStatusDetails.clear();
		int1RealTimeClockDetails.clear();
		int1CalibrationDetails.clear();


		// The serial is zero-padded to six digits, so 4521 shows as "004521".
		unitInfoDetails.add(String.format(Locale.ENGLISH, "%06d", MBP_STRUCTS.rmu1Status.serialNumber));
		String deviceType = "Unknown";
		// radioType 0, 1 and 2 map to RMU1S, RMU1I and RMU1G; any other value leaves "Unknown".
		if(MBP_STRUCTS.rmu1Status.radioType == 0){
			deviceType = "RMU1S";
		}else{
			deviceType = "Unknown";
		}

		if(MBP_STRUCTS.rmu1Status.radioType == 1){
			deviceType = "RMU1I";
		}

		if(MBP_STRUCTS.rmu1Status.radioType == 2){
			deviceType = "RMU1G";
		}
		// Suffixes are added in a fixed order. For example, radioType 1 on a sub unit of
		// generation 4 that is a lite unit gives "RMU1I-SUB G4-Lite".
		if(MBP_STRUCTS.rmu1Status.isRmu1Sub()) {
			deviceType += "-SUB";
		}
		deviceType += String.format(Locale.ENGLISH, " G%d", MBP_STRUCTS.rmu1Status.generation());
		if(MBP_STRUCTS.rmu1Status.isLiteUnit()){
			deviceType += "-Lite";
		}
		unitInfoDetails.add(deviceType);
		// Versions are stored in hundredths, so 105 shows as "1.05".
		unitInfoDetails.add(String.format(Locale.ENGLISH, "%.02f", (float) MBP_STRUCTS.rmu1Status.appVersion/100.0));
		unitInfoDetails.add(String.format(Locale.ENGLISH, "%.02f", (float) MBP_STRUCTS.rmu1Status.bootVersion/100.0));
		unitInfoDetails.add(String.format(Locale.ENGLISH, "%d s", MBP_STRUCTS.rmu1Status.runTimeSeconds));
		batteryStatusDetails.add(String.format(Locale.ENGLISH, "%.02f V", MBP_STRUCTS.rmu1Status.batteryVolts));
		batteryStatusDetails.add(MBP_STRUCTS.temperatureString(MBP_STRUCTS.rmu1Status.batteryTemperature));
		// Thresholds are stored in millivolts, so 3600 shows as "3.60 V".
		batteryStatusDetails.add(String.format(Locale.ENGLISH, "%.02f V", MBP_STRUCTS.rmu1Status.paramData.batteryLowThreshold/1000.0F));
		batteryStatusDetails.add(String.format(Locale.ENGLISH, "%.02f V", MBP_STRUCTS.rmu1Status.paramData.batteryDeadThreshold/1000.0F));

		// dateFormat is a shared formatter whose time zone is changed before each format call.
		// This method leaves it set to UTC.
		MBP_STRUCTS.dateFormat.setTimeZone(TimeZone.getDefault());
		// rtcTime is read as unsigned seconds and multiplied by 1000 to get the milliseconds that
		// Date expects.
		Date currentDate = new Date(MBP_STRUCTS.unsigned(MBP_STRUCTS.rmu1Status.rtcTime) * 1000);
		realTimeClockDetails.add(String.format(Locale.ENGLISH, "%s (Local)", MBP_STRUCTS.dateFormat.format(currentDate)));
		MBP_STRUCTS.dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		realTimeClockDetails.add(String.format(Locale.ENGLISH, "%s (UTC)", MBP_STRUCTS.dateFormat.format(currentDate)));

		MBP_STRUCTS.dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		Date calibrationDate = new Date(MBP_STRUCTS.unsigned(MBP_STRUCTS.rmu1Status.mfgData.calDate) * 1000);
		calibrationDetails.add(String.format(Locale.ENGLISH, "%s (UTC)", MBP_STRUCTS.dateFormat.format(calibrationDate)));
		// The calibration temperature is stored in hundredths, so 2350 is passed on as 23.5.
		calibrationDetails.add(MBP_STRUCTS.temperatureString(MBP_STRUCTS.rmu1Status.mfgData.calTemperature/100.0F));

		// When showSubRmus is false the INT1 detail lists stay empty, which matches updateData
		// skipping those sections.
		if(MBP_STRUCTS.rmu1Status.showSubRmus) {
			// The INT1 serial is padded to seven digits, where the main unit uses six.
			int1InfoDetails.add(String.format(Locale.ENGLISH, "%07d", MBP_STRUCTS.rmu1Status.subRmuSerialNumber[0]));
			String int1DeviceType = "Unknown";
			// subRmuTypes[0] equal to 0 gives "INT1", otherwise "Unknown". The board type is then
			// appended as a number, for example "INT1 G4".
			if(MBP_STRUCTS.rmu1Status.subRmuTypes[0] == 0 ) int1DeviceType = "INT1";
			int1DeviceType += " G" + (int) MBP_STRUCTS.rmu1Status.subRmuBoardType[0];
			int1InfoDetails.add(int1DeviceType);
			int1InfoDetails.add(String.format(Locale.ENGLISH, "%.02f", MBP_STRUCTS.rmu1Status.subRmuAppVersion[0]/100.0F));
			int1InfoDetails.add(String.format(Locale.ENGLISH, "%.02f", MBP_STRUCTS.rmu1Status.subRmuBootVersion[0]/100.0F));
			int1InfoDetails.add(String.format(Locale.ENGLISH, "%d s", MBP_STRUCTS.rmu1Status.subRmuRunTimeSeconds[0]));

			int1BatteryStatusDetails.add(String.format(Locale.ENGLISH, "%.02f V", MBP_STRUCTS.rmu1Status.subRmuBatteryVolts[0]));
			int1BatteryStatusDetails.add(MBP_STRUCTS.temperatureString(MBP_STRUCTS.rmu1Status.subRmuBatteryTemp[0]));
			// The INT1 limits reuse the main unit's battery thresholds; no sub-unit thresholds are
			// read.
			int1BatteryStatusDetails.add(String.format(Locale.ENGLISH, "%.02f V", MBP_STRUCTS.rmu1Status.paramData.batteryLowThreshold/1000.0F));
			int1BatteryStatusDetails.add(String.format(Locale.ENGLISH, "%.02f V", MBP_STRUCTS.rmu1Status.paramData.batteryDeadThreshold/1000.0F));

			MBP_STRUCTS.dateFormat.setTimeZone(TimeZone.getDefault());
			Date int1currentDate = new Date(MBP_STRUCTS.unsigned(MBP_STRUCTS.rmu1Status.subRmuRtcTime[0]) * 1000);
			int1RealTimeClockDetails.add(String.format(Locale.ENGLISH, "%s (Local)", MBP_STRUCTS.dateFormat.format(int1currentDate)));
			MBP_STRUCTS.dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			int1RealTimeClockDetails.add(String.format(Locale.ENGLISH, "%s (UTC)", MBP_STRUCTS.dateFormat.format(int1currentDate)));

			MBP_STRUCTS.dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			// The INT1 calibration date and temperature come from subRmuMfgData, with the same
			// seconds and hundredths scaling as the main unit.
			Date int1calibrationDate = new Date(MBP_STRUCTS.unsigned(MBP_STRUCTS.rmu1Status.subRmuMfgData.calDate) * 1000);
			int1CalibrationDetails.add(String.format(Locale.ENGLISH, "%s (UTC)", MBP_STRUCTS.dateFormat.format(int1calibrationDate)));
			int1CalibrationDetails.add(MBP_STRUCTS.temperatureString(MBP_STRUCTS.rmu1Status.subRmuMfgData.calTemperature / 100.0F));
		}
	}

	/* An adapter to fill the fields of the Detailed Status screen. */
	private class DetailedStatusAdapter extends CustomListAdapter
	{
		/* Builds an adapter for the Detailed Status screen */
		DetailedStatusAdapter(Context context){
			// configure is called with the fragment's context before any data is loaded.
			configure(context);
		}

		/* Update the fields with new values. */
		@Override
		public void updateData()
		{
			// Clearing first stops repeated updates from appending duplicate rows. Only the start
			// position is reset, so the greyed range is found again as headings are redrawn; the
			// end keeps its last value until the FACTORY OPTIONS heading is drawn again.
			clearData();
			int1DisableStartPosition = Integer.MAX_VALUE;

			//Static mbp information
			loadData(this, unitInfoTitles, unitInfoDetails);
			// Every section, including the INT1 ones, is followed by a separator row.
			addItem("TABLE_KEY_SEPARATOR");
			loadData(this, gpsStatusTitles, gpsStatusDetails);
			addItem("TABLE_KEY_SEPARATOR");
			loadData(this, commsStatusTitles, commsStatusDetails);
			addItem("TABLE_KEY_SEPARATOR");
			loadData(this, batteryStatusTitles, batteryStatusDetails);
			addItem("TABLE_KEY_SEPARATOR");
			loadData(this, realTimeClockTitles, realTimeClockDetails);
			addItem("TABLE_KEY_SEPARATOR");
			loadData(this, calibrationTitles, calibrationDetails);
			addItem("TABLE_KEY_SEPARATOR");

			// These INT1 sections are added only when showSubRmus is set. getView may still grey
			// them out when the unit is older than generation 4 or no sub unit was detected.
			if(MBP_STRUCTS.rmu1Status.showSubRmus) {
				//Static sub unit information
				loadData(this, int1InfoTitles, int1InfoDetails);
				addItem("TABLE_KEY_SEPARATOR");
				loadData(this, int1BatteryStatusTitles, int1BatteryStatusDetails);
				addItem("TABLE_KEY_SEPARATOR");
				loadData(this, int1RealTimeClockTitles, int1RealTimeClockDetails);
				addItem("TABLE_KEY_SEPARATOR");
				loadData(this, int1CalibrationTitles, int1CalibrationDetails);
				addItem("TABLE_KEY_SEPARATOR");
			}

			// The factory options skip loadData because they have no titles; each option is a
			// single-text item.
			addItem("TABLE_KEY_HEADING", "FACTORY OPTIONS");
			for(String option : factoryOptionsDetails){
				addItem("TABLE_KEY_ITEM", option);
			}
			if(MBP_STRUCTS.rmu1Status.superUserMode)
				addItem("TABLE_KEY_ITEM", "APP SUPER USER MODE");

			// Notifies the list so it redraws with the rebuilt rows.
			notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent){


			int rowType = getItemViewType(position);

			// A new holder and a freshly inflated view are made for every row, and convertView is
			// never reused, so each call sets the full row state again.
			CustomListAdapter.ViewHolder holder = new CustomListAdapter.ViewHolder();
			View view;
			switch(rowType)
			{
				// Separator row
				case TYPE_SEPARATOR:
					view = mInflater.inflate(R.layout.row_separator, parent, false);
					break;

				// Heading row
				case TYPE_HEADER:
					view = mInflater.inflate(R.layout.row_header, parent, false);
					holder.textView = view.findViewById(R.id.text);
					holder.textView.setEnabled(true);

					holder.textView.setText(this.getText(position));

					// INT1 headings are found by their text, so any heading title containing
					// "INT1" takes part in the greyed range.
					if(holder.textView.getText().toString().contains("INT1")){
						if((MBP_STRUCTS.rmu1Status.generation() < 4) || !MBP_STRUCTS.rmu1Status.subRmuDetected[0] || !MBP_STRUCTS.rmu1Status.showSubRmus){
							holder.textView.setEnabled(false);
							// This records only the first disabled INT1 heading position. The
							// value starts at MAX_VALUE, and updateData resets it on each reload.
							if(int1DisableStartPosition >= Integer.MAX_VALUE)
								int1DisableStartPosition = position;
						}
					}

					// Marks the end of the greyed range; rows after this heading are never
					// disabled by the INT1 check.
					if(holder.textView.getText().toString().contains("FACTORY OPTIONS"))
						int1DisableEndPosition = position;

					break;

				// Item row
				default:
					view = mInflater.inflate(R.layout.row_item_detail, parent, false);
					holder.textView = view.findViewById(R.id.text);
					// Item text is enabled only while the service reports a live connection.
					holder.textView.setEnabled(mBTService.isConnected());
					holder.detailTextView = view.findViewById(R.id.text2);
					holder.detailTextView.setEnabled(mBTService.isConnected());

					holder.textView.setText(this.getText(position));
					holder.detailTextView.setText(this.getItem(position).getString(CustomListAdapter.BUNDLE_KEY_DETAIL));

					// A row is greyed when it lies after the first disabled INT1 heading and at or
					// before the FACTORY OPTIONS heading. For example, start 40 and end 62 grey
					// item rows 41 to 61. The bounds are known only once getView has drawn those
					// headings.
					if( (int1DisableStartPosition < position) && (position <= int1DisableEndPosition) ){
						holder.textView.setEnabled(false);
						holder.detailTextView.setEnabled(false);
					}
					break;
			}
			view.setTag(holder);

			return view;
		}

	}
}
