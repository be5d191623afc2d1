/*
 * Lets the user pick how often the device reports readings and whether enhanced message
 * reliability is on. Choices are written into the inherited rmu1Status parameter data, and the
 * screen is redrawn from that same data. onCreateView inflates the layout, caches the widgets and
 * registers click handling. onClick turns the clicked control into a reportSchedule code or a
 * retry threshold, then calls updateUI, which reads those fields back to select a button and to
 * enable, disable or show controls. Both methods leave the data untouched while mBTService is
 * null.
 */
package com.draverel.RMU1config;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SwitchCompat;

public class ReadingsInterval extends ViewContainer {

    private static final String TAG = "ReadingsInterval";

    /**
     * Each button stands for one reportSchedule code: 1 hour is 7, 6 hours is 0, day is 1, 2 days
     * is 2, 4 days is 3, 7 days is 4, 14 days is 5 and 30 days is 6.
     */
    private AppCompatRadioButton every1Hour;
    private AppCompatRadioButton every6Hours;
    private AppCompatRadioButton everyDay;
    private AppCompatRadioButton every2Days;
    private AppCompatRadioButton every4Days;
    private AppCompatRadioButton every7Days;
    private AppCompatRadioButton every14Days;
    private AppCompatRadioButton every30Days;

    /**
     * Visible only when a service is connected and manufacturing option flag 4 locks the schedule.
     */
    private AppCompatTextView cortalkRepLabel;

    private AppCompatTextView enhMsgReliabilityLabel;
    /**
     * Shown checked when stxNoRetriesTimeThresholdSeconds is below 0xe10, which is 3600 seconds.
     */
    private SwitchCompat enhMsgReliabilitySwitch;

    public ReadingsInterval() {
        Log.d(TAG, "New Readings Interval View");
    }

    @Override
    public final String getTAG() {
        return TAG;
    }

    public static ReadingsInterval newInstance() {
        return new ReadingsInterval();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mRootView = inflater.inflate(R.layout.readings_interval_view,
                container, false);

        // These lookups must finish before updateUI runs, because updateUI dereferences every
        // cached widget without a null check.
        every6Hours = mRootView.findViewById(R.id.every6HoursRadioButton);
        everyDay = mRootView.findViewById(R.id.everyDayRadioButton);
        every2Days = mRootView.findViewById(R.id.every2DaysRadioButton);
        every4Days = mRootView.findViewById(R.id.every4DaysRadioButton);
        every7Days = mRootView.findViewById(R.id.every7DaysRadioButton);
        every14Days = mRootView.findViewById(R.id.every14DaysRadioButton);
        every30Days = mRootView.findViewById(R.id.every30DaysRadioButton);
        every1Hour = mRootView.findViewById(R.id.every1HourRadioButton);
        enhMsgReliabilitySwitch = mRootView.findViewById(R.id.enhReliabilitySwitch);
        enhMsgReliabilityLabel = mRootView.findViewById(R.id.enhReliabilityTextView);

        cortalkRepLabel = mRootView.findViewById(R.id.contact_representative);

        addClickListeners(mRootView, R.id.readings_interval_view);

        return mRootView;
    }

    @Override
    public void onClick(View v) {

        // With no Bluetooth service, a click neither changes the parameters nor refreshes the
        // screen.
        if (mBTService == null)
            return;

        switch (v.getId()) {

            case R.id.every6HoursRadioButton:
                // Writes the code only if the clicked button ends up checked, so a click that
                // leaves it unchecked keeps the stored schedule.
                if (every6Hours.isChecked())
                    rmu1Status.paramData.reportSchedule = 0;
                break;
            case R.id.everyDayRadioButton:
                if (everyDay.isChecked())
                    rmu1Status.paramData.reportSchedule = 1;
                break;
            case R.id.every2DaysRadioButton:
                if (every2Days.isChecked())
                    rmu1Status.paramData.reportSchedule = 2;
                break;
            case R.id.every4DaysRadioButton:
                if (every4Days.isChecked())
                    rmu1Status.paramData.reportSchedule = 3;
                break;
            case R.id.every7DaysRadioButton:
                if (every7Days.isChecked())
                    rmu1Status.paramData.reportSchedule = 4;
                break;
            case R.id.every14DaysRadioButton:
                if (every14Days.isChecked())
                    rmu1Status.paramData.reportSchedule = 5;
                break;
            case R.id.every30DaysRadioButton:
                if (every30Days.isChecked())
                    rmu1Status.paramData.reportSchedule = 6;
                break;
            case R.id.every1HourRadioButton:
                if (every1Hour.isChecked())
                    rmu1Status.paramData.reportSchedule = 7;
                break;

            case R.id.enhReliabilitySwitch:
                // 3540 is below the 3600-second threshold that updateUI tests, so the switch reads
                // back as checked. 21600 is above it, so the switch reads back as unchecked.
                rmu1Status.paramData.stxNoRetriesTimeThresholdSeconds = enhMsgReliabilitySwitch.isChecked() ? 3540 : 21600;
                break;

            case R.id.readings_interval_view:
            default:
                break;
        }

        // Redraws from the stored values, so the radio group and the switch's enabled state follow
        // the new schedule.
        updateUI();
    }

    @Override
    public void updateUI() {

        setTitle(R.string.title_readings_interval);

        if (mBTService == null)
            return;

        // Enable/Disable
        boolean scheduleUnlocked = !MBP_STRUCTS.IsFlagSet(
                rmu1Status.mfgData.optionFlags, 4);

        // Low 3 bits of the schedule: 7 = hourly, 0 = every 6 hours
        boolean hourlyRegPkt = false;
        // Only the low three bits are tested. Codes 7 (hourly) and 0 (6 hours) set the flag, while
        // code 1 (daily) gives 1 and clears it, which disables the reliability switch and greys
        // its label.
        if ((rmu1Status.paramData.reportSchedule & 7) == 7 ||
                (rmu1Status.paramData.reportSchedule & 7) == 0)
            hourlyRegPkt = true;

        int checkId;
        // Any value outside 1 to 7, including 0, selects the 6-hour button.
        switch (rmu1Status.paramData.reportSchedule) {

            case 7:
                checkId = R.id.every1HourRadioButton;
                break;
            case 1:
                checkId = R.id.everyDayRadioButton;
                break;
            case 2:
                checkId = R.id.every2DaysRadioButton;
                break;
            case 3:
                checkId = R.id.every4DaysRadioButton;
                break;
            case 4:
                checkId = R.id.every7DaysRadioButton;
                break;
            case 5:
                checkId = R.id.every14DaysRadioButton;
                break;
            case 6:
                checkId = R.id.every30DaysRadioButton;
                break;

            case 0:
            default:
                checkId = R.id.every6HoursRadioButton;
                break;
        }

        RadioGroup rg = mRootView.findViewById(R.id.readingRadioGroup);
        // RadioGroup.check selects this button and clears the others, whichever one was checked
        // before.
        rg.check(checkId);

        // Option flag 4 set means scheduleUnlocked is false, which makes all eight buttons
        // unclickable and disabled.
        every6Hours.setClickable(scheduleUnlocked);
        everyDay.setClickable(scheduleUnlocked);
        every2Days.setClickable(scheduleUnlocked);
        every4Days.setClickable(scheduleUnlocked);
        every7Days.setClickable(scheduleUnlocked);
        every14Days.setClickable(scheduleUnlocked);
        every30Days.setClickable(scheduleUnlocked);
        every1Hour.setClickable(scheduleUnlocked);
        every6Hours.setEnabled(scheduleUnlocked);
        everyDay.setEnabled(scheduleUnlocked);
        every2Days.setEnabled(scheduleUnlocked);
        every4Days.setEnabled(scheduleUnlocked);
        every7Days.setEnabled(scheduleUnlocked);
        every14Days.setEnabled(scheduleUnlocked);
        every30Days.setEnabled(scheduleUnlocked);
        every1Hour.setEnabled(scheduleUnlocked);

        enhMsgReliabilitySwitch.setClickable(scheduleUnlocked);
        enhMsgReliabilitySwitch.setEnabled(scheduleUnlocked);
        // Checked only when the threshold is below 3600 seconds. For example, 3540 is shown
        // checked and 21600 is shown unchecked.
        enhMsgReliabilitySwitch.setChecked(!(rmu1Status.paramData.stxNoRetriesTimeThresholdSeconds >= 0xe10));
        // This overrides the setEnabled(scheduleUnlocked) two lines up, so the switch is enabled by
        // schedule alone, even when options flag 4 is set; setClickable(scheduleUnlocked) still
        // applies.
        enhMsgReliabilitySwitch.setEnabled(hourlyRegPkt);

        enhMsgReliabilityLabel.setEnabled(hourlyRegPkt);
        // Greys the label whenever the schedule is not hourly or 6-hourly, matching the switch's
        // disabled state.
        enhMsgReliabilityLabel.setTextColor(hourlyRegPkt ? Color.BLACK : Color.LTGRAY);

        // Shown only when the service reports a connection and the schedule is locked. In every
        // other case the label is removed from the layout entirely.
        cortalkRepLabel.setVisibility(mBTService.isConnected() && !scheduleUnlocked ?
                View.VISIBLE : View.GONE);
    }
}
