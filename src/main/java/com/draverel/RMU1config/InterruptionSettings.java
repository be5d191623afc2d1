/*
 * Edits the interruption cycle and schedule parameters held in rmu1Status.paramData, using
 * keyboard-driven fields plus date and time pickers. Text typed into a field arrives in
 * textChangedAction, which parses, clamps and stores the value and then calls updateUI. updateUI
 * redraws every field from the stored data, so the screen always shows the clamped result. The
 * pickers write into the shared calendar field, saveEpochTime turns that into epoch seconds in the
 * schedule start time, and updateUI reloads the calendar from the stored value. Every handler does
 * nothing until mBTService is set.
 */
package com.draverel.RMU1config;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TimePicker;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.math.MathUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class InterruptionSettings extends ViewContainerKeyboard {
	/**
	 * Holds the start date and time being edited and supplies the pickers' initial values;
	 * updateUI overwrites it from the stored start time, and the pickers change single fields of
	 * it.
	 */
	private final Calendar calendar = Calendar.getInstance();
	private AppCompatEditText cycleTime;
	private AppCompatEditText offTime;
	private AppCompatEditText duration;
	private AppCompatEditText dailyRepeat;
	private AppCompatEditText utcOffset;
	private SwitchCompat onFirst;
	private AppCompatEditText startDate;
	private AppCompatEditText startTime;
	private AppCompatTextView startTimeLabel;
	private static final String TAG = "InterruptionSettings";

	@Override
	public final String getTAG() {
		return TAG;
	}

	public InterruptionSettings() {
		Log.d(TAG, "New Interruption Settings View");
	}

	/**
	 * Changes only the date fields and keeps hour and minute. saveEpochTime must run before
	 * updateUI, because updateUI resets the calendar from the stored start time and would
	 * otherwise undo the picked date.
	 */
	DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			calendar.set(Calendar.YEAR, year);
			calendar.set(Calendar.MONTH, monthOfYear);
			calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			saveEpochTime();
			updateUI();
		}
	};

	/**
	 * Sets hour and minute on the shared calendar; saveEpochTime always writes zero seconds. It
	 * keeps the same save-then-redraw order as the date listener.
	 */
	TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
		@SuppressLint("DefaultLocale")
		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
			calendar.set(Calendar.MINUTE, minute);
			saveEpochTime();
			updateUI();
		}
	};

	public static InterruptionSettings newInstance() {
		return new InterruptionSettings();
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
							 final ViewGroup container,
							 final Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.interruption_settings_view, container, false);

		addClickListeners(mRootView, R.id.interruption_settings_view);

		cycleTime = mRootView.findViewById(R.id.cycleTimeEditText);
		offTime = mRootView.findViewById(R.id.offTimeEditText);
		duration = mRootView.findViewById(R.id.durationEditText);
		dailyRepeat = mRootView.findViewById(R.id.dailyRepeatEditText);
		utcOffset = mRootView.findViewById(R.id.utcOffsetEditText);
		onFirst = mRootView.findViewById(R.id.onFirstSwitch);
		startDate = mRootView.findViewById(R.id.startDateEditText);
		startTime = mRootView.findViewById(R.id.startTimeEditText);
		startTimeLabel = mRootView.findViewById(R.id.startTimeLabel);

		return mRootView;
	}

	@Override
	public void onClick(View v) {
		if (mBTService == null) {
			return;
		}

		switch (v.getId()) {
			case R.id.onFirstSwitch:
				// Stored as 1 or 0; updateUI shows the switch as checked only when the value
				// equals 1.
				rmu1Status.paramData.interruptionCycleParams.onFirst = (onFirst.isChecked()) ? (byte)1 : (byte)0;
				break;
			case R.id.startDateEditText:
				new DatePickerDialog(getContext(), dateSetListener,
						calendar.get(Calendar.YEAR),
						calendar.get(Calendar.MONTH),
						calendar.get(Calendar.DAY_OF_MONTH)).show();
				break;
			// The final argument makes the picker show a 24-hour clock.
			case R.id.startTimeEditText:
				new TimePickerDialog(getContext(), timeSetListener,
						calendar.get(Calendar.HOUR_OF_DAY),
						calendar.get(Calendar.MINUTE),
						true).show();

		}
	}

	@SuppressLint("DefaultLocale")
	@Override
	public void updateUI() {
		setTitle(R.string.title_interruption);

		if (mBTService == null) {
			return;
		}

		final boolean connected = mBTService.isConnected();

		cycleTime.setText(String.format(Locale.ENGLISH, "%d", rmu1Status.paramData.interruptionCycleParams.cycleTime));
		offTime.setText(String.format(Locale.ENGLISH, "%d", rmu1Status.paramData.interruptionCycleParams.offTime));
		// Duration is kept in seconds but shown in whole minutes; integer division drops any
		// remainder, so 150 seconds shows as 2.
		duration.setText(String.format(Locale.ENGLISH, "%d", rmu1Status.paramData.interruptionScheduleParams.duration / 60));
		// The byte is signed, so the mask shows it as 0 to 255; a stored -56 displays as 200.
		dailyRepeat.setText(String.format(Locale.ENGLISH, "%d", ((int) rmu1Status.paramData.interruptionScheduleParams.dailyRepeatDays & 0xFF)));
		utcOffset.setText(String.format(Locale.ENGLISH, "%d", rmu1Status.paramData.interruptionCycleParams.utcOffset));
		onFirst.setChecked(rmu1Status.paramData.interruptionCycleParams.onFirst == 1);
		// A start time of 0 counts as unset and is replaced with the current time in seconds. This
		// changes the stored data just by drawing this screen.
		if (rmu1Status.paramData.interruptionScheduleParams.startTime == 0) {
			rmu1Status.paramData.interruptionScheduleParams.startTime = (int)(System.currentTimeMillis() / 1000);
		}
		// The start time is epoch seconds in an int; widening to long before multiplying by 1000
		// avoids int overflow.
		Date date = new Date((long)rmu1Status.paramData.interruptionScheduleParams.startTime * 1000);
		this.calendar.setTime(date);
		// Calendar months count from 0, hence the +1. Fields are not zero-padded, so single-digit
		// months and days appear without a leading zero.
		startDate.setText(String.format(Locale.ENGLISH, "%d-%d-%d", calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DATE)));

		// Whole hours of the device's offset at this moment, not at the start date. Integer
		// division truncates, so +5 h 30 min shows as UTC+5 and -3 h 30 min as UTC-3.
		int offsetHours = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / (60 * 60 * 1000);

		// A negative offset already carries its minus sign, so a plus is added only for zero or
		// positive values, giving UTC+0 for zero.
		startTime.setText(String.format(Locale.ENGLISH, "%02d:%02d (UTC%s)", calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), (offsetHours >= 0 ? "+" : "") + offsetHours));
	}

	@Override
	public String getDialogTitle(View v) {
		// Only edit-text views get a title; any other view or unknown id gets an empty string.
		if (!(v instanceof AppCompatEditText))
			return "";
		switch (v.getId()) {
			case R.id.cycleTimeEditText:
				return getString(R.string.cycle_time);
			case R.id.offTimeEditText:
				return getString(R.string.off_time);
			case R.id.durationEditText:
				return getString(R.string.duration);
			case R.id.dailyRepeatEditText:
				return getString(R.string.daily_repeat);
			case R.id.utcOffsetEditText:
				return getString(R.string.utc_offset);
		}
		return "";
	}

	@Override
	public void textChangedAction(View v, String result) {
		int intResult;

		if (mBTService == null) {
			return;
		}

		// Each branch returns on a parse failure without redrawing, except offTime, which falls
		// back to its stored value.
		if (v == cycleTime) {
			try {
				intResult = Integer.parseInt(result);
			} catch (NumberFormatException e) {
				return;
			}
			// Cycle time is kept between 200 and 60000. If it drops below the off time, the off
			// time is pulled to 100 below it: cycleTime 500 with offTime 800 leaves offTime 400.
			intResult = MathUtils.clamp(intResult, 200, 60000);
			rmu1Status.paramData.interruptionCycleParams.cycleTime = intResult;
			if (rmu1Status.paramData.interruptionCycleParams.cycleTime < rmu1Status.paramData.interruptionCycleParams.offTime) {
				rmu1Status.paramData.interruptionCycleParams.offTime = rmu1Status.paramData.interruptionCycleParams.cycleTime - 100;
			}
		} else if (v == offTime) {
			try {
				intResult = Integer.parseInt(result);
			} catch (NumberFormatException e) {
				// Update the text front-end, but not the data-store, until we have a good number
				intResult = rmu1Status.paramData.interruptionCycleParams.offTime;
			}
			// Off time is kept between 100 and 59900, each 100 below the cycle-time bounds. An
			// entry closer than 100 to the cycle time pushes the cycle time up: with cycleTime
			// 1000, entering 950 sets cycleTime to 1050.
			intResult = MathUtils.clamp(intResult, 100, 59900);
			if (intResult > rmu1Status.paramData.interruptionCycleParams.cycleTime - 100) {
				rmu1Status.paramData.interruptionCycleParams.cycleTime = intResult + 100;
			}
			rmu1Status.paramData.interruptionCycleParams.offTime = intResult;
		} else if (v == duration) {
			try {
				intResult = Integer.parseInt(result);
			} catch (NumberFormatException e) {
				return;
			}
			// Entered in minutes, from 1 up to 525600 (365 days), and stored in seconds, so 90
			// becomes 5400.
			intResult = MathUtils.clamp(intResult, 1, 525600);
			rmu1Status.paramData.interruptionScheduleParams.duration = intResult * 60;
		} else if (v == dailyRepeat) {
			try {
				intResult = Integer.parseInt(result);
			} catch (NumberFormatException e) {
				return;
			}
			// Clamped to 0..255 so it fits the byte; casting 200 stores -56, which updateUI masks
			// back to 200.
			intResult = MathUtils.clamp(intResult, 0, 255);
			rmu1Status.paramData.interruptionScheduleParams.dailyRepeatDays = (byte)intResult;
		} else if (v == utcOffset) {
			try {
				intResult = Integer.parseInt(result);
			} catch (NumberFormatException e) {
				return;
			}
			// Clamped to -3000..5000 and narrowed to short, which holds that whole range.
			intResult = MathUtils.clamp(intResult, -3000, 5000);
			rmu1Status.paramData.interruptionCycleParams.utcOffset = (short)intResult;
		}

		// Redraws all fields from the stored data, so the edited field and any linked field show
		// the clamped values.
		updateUI();
	}

	/**
	 * Formats the calendar fields as text and parses that text in the default time zone, so the
	 * picked wall-clock time becomes epoch seconds with seconds always zero. On any failure the
	 * stored start time is left unchanged and MBP_STRUCTS.SendError reports the error.
	 */
	private void saveEpochTime() {
		SimpleDateFormat sdf;
		Date oDate;
		long epochMillis;
		try {
			String oDateString = String.format(Locale.ENGLISH,
					"%d-%d-%d %02d:%02d:00",
					calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DATE),
					calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
			// We specify this as ENGLISH so that it is language-independent
			sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
			oDate = sdf.parse(oDateString);
			epochMillis = oDate.getTime();
			// Seconds since the epoch, narrowed to int to match the stored field.
			rmu1Status.paramData.interruptionScheduleParams.startTime = (int)(epochMillis / 1000);
		} catch (Exception e) {
			MBP_STRUCTS.SendError(this.mBTService.getApplicationContext(),"Parse Error", "Error parsing date string", false);
		}
	}
}
