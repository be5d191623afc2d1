/*
 * Edits the depolarization settings of the connected unit: a switch for system flag 4 and three
 * whole-day fields for initial delay, interval and duration. When the Bluetooth service connects,
 * the device's stored counts are converted to days. Edits change only the day values held here,
 * and onDestroyView converts them back into paramData. Each change to the flag or a field calls
 * updateUI, which redraws the fields and decides what is editable from the channel and the flag.
 */
package com.draverel.RMU1config;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SwitchCompat;

import java.util.Locale;

public class Depolarization extends ViewContainerKeyboard {
    private static final String TAG = Depolarization.class.getSimpleName();

    private SwitchCompat enableDepolarizationSwitch;
    private AppCompatTextView enableDepolarizationLabel;
    private AppCompatEditText initialDelay;
    private AppCompatTextView initialDelayLabel;
    private AppCompatEditText interval;
    private AppCompatTextView intervalLabel;
    private AppCompatEditText duration;
    private AppCompatTextView durationLabel;

    /**
     * Day values shown and edited on screen. They are converted from and to paramData counts only
     * when the service connects and when the view is destroyed, so edits reach paramData only at
     * destruction.
     */
    long depolInitialDelay = 0, depolIntervalDays = 0, depolDurationDays = 0;

    public Depolarization() {
        Log.d(TAG, "New Depolarization View");
    }

    public static Depolarization newInstance() {
        return new Depolarization();
    }

    @Override
    public final String getTAG() {
        return TAG;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mRootView = inflater.inflate(R.layout.depolarization_view, container, false);

        enableDepolarizationSwitch = mRootView.findViewById(R.id.enableDepolarization);
        enableDepolarizationLabel = mRootView.findViewById(R.id.enableDepolarizationTextView);
        initialDelay = mRootView.findViewById(R.id.initialDelay);
        initialDelayLabel = mRootView.findViewById(R.id.initialDelayTextView);
        interval = mRootView.findViewById(R.id.interval);
        intervalLabel = mRootView.findViewById(R.id.intervalTextView);
        duration = mRootView.findViewById(R.id.duration);
        durationLabel = mRootView.findViewById(R.id.durationTextView);

        addClickListeners(mRootView, R.id.depolarization_view);
        return mRootView;
    }

    @Override
    public void onBtServiceConnected(BTService btService) {
        super.onBtServiceConnected(btService);
        // Counts become days by multiplying by the channel's reportExceptionTimeSec and dividing
        // by 86400 in long arithmetic, truncating. With 2880 s per count, 30 counts give 86400 /
        // 3600 / 24 = 1 day, while 29 counts give 23 / 24 = 0 days.
        depolInitialDelay = (long) rmu1Status.paramData.depolInitialDelay * rmu1Status.paramData.reportExceptionTimeSec[rmu1Status.paramData.getChannel()] / 3600 / 24;
        depolIntervalDays = (long) rmu1Status.paramData.depolInterval * rmu1Status.paramData.reportExceptionTimeSec[rmu1Status.paramData.getChannel()] / 3600 / 24;
        depolDurationDays = (long) rmu1Status.paramData.depolDuration * rmu1Status.paramData.reportExceptionTimeSec[rmu1Status.paramData.getChannel()] / 3600 / 24;
        updateUI();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The day values were never loaded without the service, so nothing is written back.
        if (mBTService == null) return;
        // Reverses the conversion as days × 86400 / period, so 1 day at 2880 s gives 30 counts.
        // The initial delay is raised to 1 when this comes out as 0, while interval and duration
        // may stay 0.
        rmu1Status.paramData.depolInitialDelay = (int) (depolInitialDelay * 3600 * 24 / rmu1Status.paramData.reportExceptionTimeSec[rmu1Status.paramData.getChannel()]);
        if (rmu1Status.paramData.depolInitialDelay == 0) {
            rmu1Status.paramData.depolInitialDelay = 1;
        }
        rmu1Status.paramData.depolInterval = (int) (depolIntervalDays * 3600 * 24 / rmu1Status.paramData.reportExceptionTimeSec[rmu1Status.paramData.getChannel()]);
        rmu1Status.paramData.depolDuration = (int) (depolDurationDays * 3600 * 24 / rmu1Status.paramData.reportExceptionTimeSec[rmu1Status.paramData.getChannel()]);
    }

    @Override
    public void onClick(View v) {
        if (mBTService == null) {
            return;
        }

        if (v.getId() == R.id.enableDepolarization) {
            // Stores the result of MBP_STRUCTS.MngFlag for flag 4 and the switch's checked state.
            // The updateUI call below then enables or disables the day fields from the new flags.
            rmu1Status.paramData.systemFlags = MBP_STRUCTS.MngFlag(rmu1Status.paramData.systemFlags, 4,
                    enableDepolarizationSwitch.isChecked());
        }
        updateUI();
    }

    @Override
    public String getDialogTitle(View input) {
        // Only the three edit fields get a title; any other view, or an unknown edit field, yields
        // an empty string.
        if (!(input instanceof AppCompatEditText)) {
            return "";
        }
        switch (input.getId()) {
            case R.id.initialDelay:
                return "Initial Delay";
            case R.id.interval:
                return "Interval";
            case R.id.duration:
                return "Duration";
            default:
                return "";
        }
    }

    @Override
    public void textChangedAction(View input, String newStr) {
        long newValue;

        if (mBTService == null) {
            return;
        }

        // Text that does not parse as a long is ignored, and the stored value and the shown text
        // stay unchanged.
        try {
            newValue = Long.parseLong(newStr);
        } catch (NumberFormatException e) {
            return;
        }

        // Check Limits
        newValue = Math.abs(newValue);
        if (newValue > 32646L) newValue = 32646L;
        if (newValue < 0) newValue = 0;

        switch (input.getId()) {
            case R.id.initialDelay:
                depolInitialDelay = newValue;
                break;
            case R.id.interval:
                depolIntervalDays = newValue;
                break;
            case R.id.duration:
                depolDurationDays = newValue;
                break;
        }

        // Rewrites all three fields from the stored values, so a clamped entry shows its clamped
        // number.
        updateUI();
    }

    @Override
    public void updateUI() {
        boolean enableControls = false, enableAll;
        // The title is set before the service check so it appears even without a connection.
        setTitle(getString(R.string.header_depolarization));

        if (mBTService == null) {
            return;
        }

        // Only channels 0 and 5 allow the switch to be used; the day fields also need flag 4 to be
        // set.
        if ((rmu1Status.paramData.getChannel() == 0) ||
                ((rmu1Status.paramData.getChannel() == 5))) {
            enableControls = true;
        }

        enableAll = enableControls && MBP_STRUCTS.IsFlagSet(rmu1Status.paramData.systemFlags, 4);

        enableDepolarizationSwitch.setEnabled(enableControls);
        initialDelay.setEnabled(enableAll);
        initialDelayLabel.setEnabled(enableAll);
        interval.setEnabled(enableAll);
        intervalLabel.setEnabled(enableAll);
        duration.setEnabled(enableAll);
        durationLabel.setEnabled(enableAll);

        enableDepolarizationSwitch.setChecked(MBP_STRUCTS.IsFlagSet(rmu1Status.paramData.systemFlags, 4));
        // Locale.ENGLISH keeps the digits ASCII whatever the device locale.
        initialDelay.setText(String.format(Locale.ENGLISH, "%d", depolInitialDelay));
        interval.setText(String.format(Locale.ENGLISH, "%d", depolIntervalDays));
        duration.setText(String.format(Locale.ENGLISH, "%d", depolDurationDays));
    }
}
