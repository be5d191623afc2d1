/*
 * Options is a settings screen that turns switch taps and typed numbers into changes on the shared
 * rmu1Status record, then redraws itself from that record. onCreateView binds every control once,
 * and the other methods depend on those fields, so it must run before any handler. onClick writes
 * one bit of paramData.systemFlags per switch, and textChangedAction parses, bounds and stores the
 * two numeric parameters. Both handlers finish by calling updateUI, which takes each control's
 * enabled state from device facts (manufacturer option bits, lite or sub unit, channel, radio
 * type, generation, firmware version) and each control's checked state and text from paramData.
 * Every handler returns early while the inherited mBTService is null.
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
import androidx.core.math.MathUtils;

import java.util.Locale;

/**
 * Extends ViewContainerKeyboard, which supplies mRootView, mBTService, rmu1Status and the click
 * and dialog plumbing these overrides hook into.
 */
public class Options extends ViewContainerKeyboard {
    private static final String TAG = "Options";
    /**
     * Numeric inputs; their committed text arrives through textChangedAction and is written back
     * by updateUI.
     */
    private AppCompatEditText
            instantDiscOffsetEditText,
            loopWarmUpEditText;
    /**
     * Labels and message texts that are only greyed or shown by updateUI and never hold data;
     * cortalkRepLabel is the only one whose visibility changes.
     */
    private AppCompatTextView
            cortalkRepLabel,
            enableCapReportLabel,
            enableCapReportMsg,
            disableCapDetectorLabel,
            disableCapDetectorMsg,
            enableDigitalInputReportLabel,
            enableDigitalInputReportMsg,
            invertDigitalInputLabel,
            invertDigitalInputMsg,
            digitalInputReplacesCapDetectorLabel,
            digitalInputReplacesCapDetectorMsg,
            enableDataLoggerLabel,
            enableDataLoggerMsg,
            enableAcPeakCurrentDetectorLabel,
            enableAcPeakCurrentDetectorMsg,
            enableNativeCouponACPotentialLabel,
            enableNativeCouponACPotentialMsg,
            disableGpsLabel,
            disableGpsMsg,
            enable4to20mALabel,
            loopWarmUpLabel,
            enable4to20mAMsg,
            instantDiscOffsetLabel,
            instantDiscOffsetMsg;
    /**
     * One switch per systemFlags bit; the same mask is used in onClick to write the bit and in
     * updateUI to read it back.
     */
    private SwitchCompat
            enableCapReportSwitch,
            disableCapDetectorSwitch,
            enableDigitalInputReportSwitch,
            invertDigitalInputSwitch,
            digitalInputReplacesCapDetectorSwitch,
            enableDataLoggerSwitch,
            enableAcPeakCurrentDetectorSwitch,
            enableNativeCouponACPotentialSwitch,
            disableGpsSwitch,
            enable4to20mASwitch;
    /**
     * Only logs creation; no view exists until onCreateView runs, so every control field stays
     * null until then.
     */
    public Options() {
        Log.d(TAG, "New Options View");
    }
    /**
     * Factory that returns a fresh instance with no arguments bundled.
     */
    public static Options newInstance() {
        return new Options();
    }
    /**
     * Exposes the constant log tag so callers can identify this screen.
     */
    public final String getTAG() { return TAG; }

    /**
     * Inflates options_view and caches each control in its field, and returns the same root it
     * stored in mRootView.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // Stored in the inherited mRootView, which the lookups below and the listener setup read
        // from.
        mRootView = inflater.inflate(R.layout.options_view, container, false);
        enableCapReportSwitch = mRootView.findViewById(R.id.enableCapReportSwitch);
        enableCapReportLabel = mRootView.findViewById(R.id.enableCapReportTextView);
        enableCapReportMsg = mRootView.findViewById(R.id.enableCapReportMsgTextView);
        disableCapDetectorSwitch = mRootView.findViewById(R.id.disableCapDetectorSwitch);
        disableCapDetectorLabel = mRootView.findViewById(R.id.disableCapDetectorTextView);
        disableCapDetectorMsg = mRootView.findViewById(R.id.disableCapDetectorMsgTextView);
        enableDigitalInputReportSwitch = mRootView.findViewById(R.id.enableDigitalInputReportSwitch);
        enableDigitalInputReportLabel = mRootView.findViewById(R.id.enableDigitalInputReportTextView);
        enableDigitalInputReportMsg = mRootView.findViewById(R.id.enableDigitalInputReportMsgTextView);
        // The layout id and the field name differ (Detector vs Input); both refer to the invert
        // switch handled in onClick.
        invertDigitalInputSwitch = mRootView.findViewById(R.id.invertDigitalDetectorSwitch);
        invertDigitalInputLabel = mRootView.findViewById(R.id.invertDigitalInputTextView);
        invertDigitalInputMsg = mRootView.findViewById(R.id.invertDigitalInputMsgTextView);
        digitalInputReplacesCapDetectorSwitch = mRootView.findViewById(R.id.digitalInputReplaceCapDetectorSwitch);
        digitalInputReplacesCapDetectorLabel = mRootView.findViewById(R.id.digitalInputReplacesCapDetectorTextView);
        digitalInputReplacesCapDetectorMsg = mRootView.findViewById(R.id.digitalInputReplacesCapDetectorMsgTextView);
        enableDataLoggerSwitch = mRootView.findViewById(R.id.enableDataloggerDetectorSwitch);
        enableDataLoggerLabel = mRootView.findViewById(R.id.enableDataLoggerTextView);
        enableDataLoggerMsg = mRootView.findViewById(R.id.enableDataLoggerMsgTextView);
        enableAcPeakCurrentDetectorSwitch = mRootView.findViewById(R.id.enableACPeakDetectorSwitch);
        enableAcPeakCurrentDetectorLabel = mRootView.findViewById(R.id.enableAcPeakCurrentDetectorTextView);
        enableAcPeakCurrentDetectorMsg = mRootView.findViewById(R.id.enableAcPeakCurrentDetectorMsgTextView);
        enableNativeCouponACPotentialSwitch = mRootView.findViewById(R.id.enableNativeCouponACPotentialSwitch);
        enableNativeCouponACPotentialLabel = mRootView.findViewById(R.id.enableNativeCouponACPotentialTextView);
        enableNativeCouponACPotentialMsg = mRootView.findViewById(R.id.enableNativeCouponACPotentialMsgTextView);
        disableGpsSwitch = mRootView.findViewById(R.id.disableGpsSwitch);
        disableGpsLabel = mRootView.findViewById(R.id.disableGpsTextView);
        disableGpsMsg = mRootView.findViewById(R.id.disableGpsMsgTextView);
        enable4to20mASwitch = mRootView.findViewById(R.id.enable4to20mASwitch);
        enable4to20mALabel = mRootView.findViewById(R.id.enable4to20mATextView);
        loopWarmUpEditText = mRootView.findViewById(R.id.loopWarmUpEditText);
        loopWarmUpLabel = mRootView.findViewById(R.id.loopWarmUpTextView);
        enable4to20mAMsg = mRootView.findViewById(R.id.enable4to20mAMsgTextView);
        instantDiscOffsetEditText = mRootView.findViewById(R.id.instantDiscOffset);
        instantDiscOffsetLabel = mRootView.findViewById(R.id.instantDiscOffsetTextView);
        instantDiscOffsetMsg = mRootView.findViewById(R.id.instantDiscOffsetMsgTextView);
        cortalkRepLabel = mRootView.findViewById(R.id.cortalkRepLabel);

        // Runs after every field is assigned, so callbacks it wires up never see an unbound
        // control.
        addClickListeners(mRootView, R.id.options_view);
        return mRootView;
    }

    /**
     * Maps the tapped switch to its systemFlags mask, stores the updated word, then redraws; taps
     * on other ids change nothing but still redraw.
     */
    @Override
    public void onClick(View v) {
        // Without a service no flag is written and the screen is not redrawn, so a toggled switch
        // keeps its new position until updateUI runs.
        if (mBTService == null) return;
        switch (v.getId()) {
            case R.id.enableCapReportSwitch:
                // The current word, the mask and the switch's new checked state go to MngFlag, and
                // its return value replaces the stored word; e.g. tapping this switch passes mask
                // 1.
                rmu1Status.paramData.systemFlags =
                        MBP_STRUCTS.MngFlag(
                                rmu1Status.paramData.systemFlags,
                                1,
                                enableCapReportSwitch.isChecked()
                        );
                break;
            case R.id.disableCapDetectorSwitch:
                rmu1Status.paramData.systemFlags =
                        MBP_STRUCTS.MngFlag(
                                rmu1Status.paramData.systemFlags,
                                16,
                                disableCapDetectorSwitch.isChecked()
                        );
                break;
            case R.id.enableDigitalInputReportSwitch:
                rmu1Status.paramData.systemFlags =
                        MBP_STRUCTS.MngFlag(
                                rmu1Status.paramData.systemFlags,
                                64,
                                enableDigitalInputReportSwitch.isChecked()
                        );
                break;
            case R.id.invertDigitalDetectorSwitch:
                rmu1Status.paramData.systemFlags =
                        MBP_STRUCTS.MngFlag(
                                rmu1Status.paramData.systemFlags,
                                128,
                                invertDigitalInputSwitch.isChecked()
                        );
                break;
            case R.id.digitalInputReplaceCapDetectorSwitch:
                rmu1Status.paramData.systemFlags =
                        MBP_STRUCTS.MngFlag(
                                rmu1Status.paramData.systemFlags,
                                256,
                                digitalInputReplacesCapDetectorSwitch.isChecked()
                        );
                break;
            case R.id.enableDataloggerDetectorSwitch:
                rmu1Status.paramData.systemFlags =
                        MBP_STRUCTS.MngFlag(
                                rmu1Status.paramData.systemFlags,
                                2,
                                enableDataLoggerSwitch.isChecked()
                        );
                break;
            case R.id.enableACPeakDetectorSwitch:
                rmu1Status.paramData.systemFlags =
                        MBP_STRUCTS.MngFlag(
                                rmu1Status.paramData.systemFlags,
                                1024,
                                enableAcPeakCurrentDetectorSwitch.isChecked()
                        );
                break;
            case R.id.enableNativeCouponACPotentialSwitch:
                // The masks used across these cases are ten distinct powers of two (1, 2, 8, 16,
                // 64, 128, 256, 1024, 8192, 16384), so each switch touches its own bit.
                rmu1Status.paramData.systemFlags =
                        MBP_STRUCTS.MngFlag(
                                rmu1Status.paramData.systemFlags,
                                16384,
                                enableNativeCouponACPotentialSwitch.isChecked()
                        );
                break;
            case R.id.disableGpsSwitch:
                rmu1Status.paramData.systemFlags =
                        MBP_STRUCTS.MngFlag(
                                rmu1Status.paramData.systemFlags,
                                8,
                                disableGpsSwitch.isChecked()
                        );
                break;
            case R.id.enable4to20mASwitch:
                rmu1Status.paramData.systemFlags =
                        MBP_STRUCTS.MngFlag(
                                rmu1Status.paramData.systemFlags,
                                8192,
                                enable4to20mASwitch.isChecked()
                        );
                break;
        }
        // Re-reads systemFlags, so each switch ends up showing the stored bit, and the message and
        // warm-up enabled states follow the new value.
        updateUI();
    }

    /**
     * Gives the input dialog a title for the two numeric fields only; any other view, edit text or
     * not, gets an empty string.
     */
    @Override
    public String getDialogTitle(View v) {
        if (v instanceof AppCompatEditText) {
            switch (v.getId()) {
                case R.id.instantDiscOffset:
                    return "Instant Disconnect Offset";
                case R.id.loopWarmUpEditText:
                    return "Loop Warm Up (s)";
            }
        }
        return "";
    }

    /**
     * Stores a typed value only for the two known fields, and only when it parses as an int; text
     * from any other view just triggers a redraw.
     */
    @Override
    public void textChangedAction(View v, String result) {
        if (mBTService == null) return;
        if (v == instantDiscOffsetEditText) {
            int value;
            try {
                // Non-numeric or empty text throws here, and the catch returns before updateUI, so
                // the stored value stays as it was.
                value = Integer.parseInt(result);
                value = Math.abs(value);
                // Caps the magnitude at 1000; e.g. "-1500" becomes 1500 after abs, is capped to
                // 1000 and is stored as short 1000.
                value = (value > 1000) ? 1000 : value;
                rmu1Status.paramData.instantOffOffset = (short) value;
            } catch (NumberFormatException ignored) { return; }
        } else if (v == loopWarmUpEditText) {
            int value;
            try {
                value = Integer.parseInt(result);
                value = Math.abs(value);
                // After abs the lower bound of 0 never applies; "300" clamps to 255.
                value = MathUtils.clamp(value, 0, 255);
                // A stored 255 is the signed byte -1; updateUI masks it back to 255 for display.
                rmu1Status.paramData.warmUp4To20mALoopSeconds = (byte) value;
            } catch (NumberFormatException ignored) { return; }
        }

        updateUI();
    }

    /**
     * Rebuilds the whole screen from rmu1Status, first enabled states, then checked states and
     * texts.
     */
    public void updateUI() {
        // Set before the service check, so the header appears even when nothing else can be drawn.
        setTitle(getString(R.string.header_options));
        if (mBTService == null) return;
        // Read once and used only for the cortalkRepLabel visibility at the end.
        boolean btServiceConnected = mBTService.isConnected();

        // The switch needs manufacturer option bit 2 clear and a non-lite unit, while its label
        // checks bit 2 alone.
        enableCapReportSwitch.setEnabled(!MBP_STRUCTS.IsFlagSet(rmu1Status.mfgData.optionFlags, 2) && !rmu1Status.isLiteUnit());
        enableCapReportLabel.setEnabled(!MBP_STRUCTS.IsFlagSet(rmu1Status.mfgData.optionFlags, 2));
        enableCapReportMsg.setEnabled(enableCapReportSwitch.isChecked());
        disableCapDetectorSwitch.setEnabled(!rmu1Status.isLiteUnit());
        disableCapDetectorLabel.setEnabled(!rmu1Status.isLiteUnit());
        disableCapDetectorMsg.setEnabled(disableCapDetectorSwitch.isChecked());
        enableDigitalInputReportSwitch.setEnabled(MBP_STRUCTS.IsFlagSet(rmu1Status.mfgData.optionFlags, 128));
        enableDigitalInputReportLabel.setEnabled(MBP_STRUCTS.IsFlagSet(rmu1Status.mfgData.optionFlags, 128));
        enableDigitalInputReportMsg.setEnabled(enableDigitalInputReportSwitch.isChecked());
        // The message text follows the switch's checked state, while the invert switch and its
        // label stay enabled whatever the unit.
        invertDigitalInputMsg.setEnabled(invertDigitalInputSwitch.isChecked());
        digitalInputReplacesCapDetectorMsg.setEnabled(digitalInputReplacesCapDetectorSwitch.isChecked());
        enableDataLoggerSwitch.setEnabled(MBP_STRUCTS.IsFlagSet(rmu1Status.mfgData.optionFlags, 8));
        enableDataLoggerLabel.setEnabled(MBP_STRUCTS.IsFlagSet(rmu1Status.mfgData.optionFlags, 8));
        enableDataLoggerMsg.setEnabled(enableDataLoggerSwitch.isChecked());
        enableAcPeakCurrentDetectorSwitch.setEnabled(MBP_STRUCTS.IsFlagSet(rmu1Status.mfgData.optionFlags, 256));
        enableAcPeakCurrentDetectorLabel.setEnabled(MBP_STRUCTS.IsFlagSet(rmu1Status.mfgData.optionFlags, 256));
        enableAcPeakCurrentDetectorMsg.setEnabled(enableAcPeakCurrentDetectorSwitch.isChecked());
        int channel = rmu1Status.paramData.getChannel();
        // Editable only for channels 0, 2 or 6; e.g. channel 4 greys out the switch, its label and
        // its message.
        enableNativeCouponACPotentialSwitch.setEnabled(channel == 0 ||
                channel == 2 ||
                channel == 6);
        enableNativeCouponACPotentialLabel.setEnabled(enableNativeCouponACPotentialSwitch.isEnabled());
        enableNativeCouponACPotentialMsg.setEnabled(enableNativeCouponACPotentialSwitch.isEnabled());
        // A radioType of 0 greys the GPS switch, its label and its message, whatever the flag
        // holds.
        disableGpsSwitch.setEnabled(rmu1Status.radioType != 0);
        disableGpsLabel.setEnabled(rmu1Status.radioType != 0);
        disableGpsMsg.setEnabled(disableGpsSwitch.isChecked() && rmu1Status.radioType != 0);
        // All three must hold; e.g. generation 3 with appVersion 116 leaves the switch disabled,
        // and so does a sub unit at any version.
        enable4to20mASwitch.setEnabled(
                rmu1Status.generation() > 2
                    && (rmu1Status.appVersion >= 117)
                    && !rmu1Status.isRmu1Sub()
        );
        enable4to20mALabel.setEnabled(enable4to20mASwitch.isEnabled());
        enable4to20mAMsg.setEnabled(enable4to20mASwitch.isChecked());
        // The warm-up label and input are usable only while the 4-20 mA switch is checked.
        loopWarmUpLabel.setEnabled(enable4to20mASwitch.isChecked());
        loopWarmUpEditText.setEnabled(enable4to20mASwitch.isChecked());

        // Values
        enableCapReportSwitch.setChecked(MBP_STRUCTS.IsFlagSet(rmu1Status.paramData.systemFlags, 1));
        disableCapDetectorSwitch.setChecked(MBP_STRUCTS.IsFlagSet(rmu1Status.paramData.systemFlags, 16));
        enableDigitalInputReportSwitch.setChecked(MBP_STRUCTS.IsFlagSet(rmu1Status.paramData.systemFlags, 64));
        invertDigitalInputSwitch.setChecked(MBP_STRUCTS.IsFlagSet(rmu1Status.paramData.systemFlags, 128));
        digitalInputReplacesCapDetectorSwitch.setChecked(MBP_STRUCTS.IsFlagSet(rmu1Status.paramData.systemFlags, 256));
        enableDataLoggerSwitch.setChecked(MBP_STRUCTS.IsFlagSet(rmu1Status.paramData.systemFlags, 2));
        enableAcPeakCurrentDetectorSwitch.setChecked(MBP_STRUCTS.IsFlagSet(rmu1Status.paramData.systemFlags, 1024));
        enableNativeCouponACPotentialSwitch.setChecked(MBP_STRUCTS.IsFlagSet(rmu1Status.paramData.systemFlags, 16384));
        disableGpsSwitch.setChecked(MBP_STRUCTS.IsFlagSet(rmu1Status.paramData.systemFlags, 8));
        enable4to20mASwitch.setChecked(MBP_STRUCTS.IsFlagSet(rmu1Status.paramData.systemFlags, 8192));

        // The & 0xFF reads the signed byte as unsigned, so the field shows 0 to 255 rather than
        // negative numbers.
        loopWarmUpEditText.setText(String.format(Locale.ENGLISH, "%d", ((int) rmu1Status.paramData.warmUp4To20mALoopSeconds & 0xFF)));
        // Printed as the signed short value; textChangedAction stores no negative value here,
        // since it takes abs first.
        instantDiscOffsetEditText.setText(String.format(Locale.ENGLISH, "%d", rmu1Status.paramData.instantOffOffset));
        // Hidden when disconnected or when every manufacturer option is available
        cortalkRepLabel.setVisibility(
                (!btServiceConnected
                        || (!MBP_STRUCTS.IsFlagSet(rmu1Status.mfgData.optionFlags, 2)
                        && MBP_STRUCTS.IsFlagSet(rmu1Status.mfgData.optionFlags, 128)
                        && MBP_STRUCTS.IsFlagSet(rmu1Status.mfgData.optionFlags, 8)
                        && MBP_STRUCTS.IsFlagSet(rmu1Status.mfgData.optionFlags, 256)))
                        ? View.GONE : View.VISIBLE
        );
    }
}
