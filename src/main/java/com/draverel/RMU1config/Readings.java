/*
 * Shows the readings of six measurement slots and a battery status for the main unit or a chosen
 * sub-unit, and colors each value against its configured low and high limits. updateUI is the one
 * refresh path, reached from onResume, from a spinner selection and after a click. It fills the
 * header, calls updateSlot for slot indexes 0 to 5, then works out the battery state. updateSlot
 * and getLimitDescription each call updateLimits, which loads one slot's enable flags and limits
 * into shared fields that they then read. All data comes from rmu1Status, where selectedRmu picks
 * the unit and sub-unit arrays are read at row selectedRmu - 1.
 */
package com.draverel.RMU1config;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.AppCompatTextView;

import java.util.Locale;

@SuppressWarnings("FieldCanBeLocal")
public class Readings extends ViewContainer implements AdapterView.OnItemSelectedListener
{
    /**
     * Log tag for this view, also returned by getTAG.
     */
    public static final String TAG = "Readings";

    private AppCompatButton updateReadingsBtn;
    private AppCompatTextView slot1Val, slot2Val, slot3Val, slot4Val, slot5Val, slot6Val, powerInVal;
    private AppCompatTextView slot1Label, slot2Label, slot3Label, slot4Label, slot5Label, slot6Label, slotHeader;
    private AppCompatTextView slot1DetailLabel, slot2DetailLabel, slot3DetailLabel, slot4DetailLabel, slot5DetailLabel, slot6DetailLabel, powerInLabel;
    private AppCompatTextView slot1LowLimitLabel, slot2LowLimitLabel, slot3LowLimitLabel, slot4LowLimitLabel, slot5LowLimitLabel, slot6LowLimitLabel;
    private AppCompatTextView slot1HighLimitLabel, slot2HighLimitLabel, slot3HighLimitLabel, slot4HighLimitLabel, slot5HighLimitLabel, slot6HighLimitLabel;
    private AppCompatSpinner picker;

    /**
     * Scratch state for the slot being drawn, written by updateLimits and read right after by
     * updateSlot and getLimitDescription; it only changes when the matching original parameter
     * data is non-null, otherwise it keeps the values from the previous call.
     */
    private boolean slotEnable = false, lowLimitEnable = false, highLimitEnable = false;
    private float lowLimit = 0, highLimit = 0;

    public Readings()
    {
        Log.d(TAG, "New Readings View");
    }

    public static Readings newInstance()
    {
        return new Readings();
    }

    @Override
    public final String getTAG()
    {
        return TAG;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Refreshes every label each time the view comes back to the foreground, so readings that
        // changed while it was hidden are shown.
        updateUI();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // mRootView is held by ViewContainer; every findViewById below depends on this inflate
        // having run first.
        mRootView = inflater.inflate(R.layout.readings_view, container, false);

        updateReadingsBtn = mRootView.findViewById(R.id.slotReadingUpdateButton);
        slotHeader = mRootView.findViewById(R.id.readingsHeading);

        picker = mRootView.findViewById(R.id.showSubRmusSpinner);
        // The listener is attached before setSelection, so restoring the stored selection also
        // goes through onItemSelected and ends in updateUI.
        picker.setOnItemSelectedListener(this);
        // Restores the unit chosen earlier, since rmu1Status outlives this view.
        picker.setSelection(rmu1Status.selectedRmu);

        slot1Val = mRootView.findViewById(R.id.slot1Value);
        slot1Label = mRootView.findViewById(R.id.slot1Description);
        slot1DetailLabel = mRootView.findViewById(R.id.slot1DetailedDescription);
        slot1LowLimitLabel = mRootView.findViewById(R.id.slot1LowLimit);
        slot1HighLimitLabel = mRootView.findViewById(R.id.slot1HighLimit);

        slot2Val = mRootView.findViewById(R.id.slot2Value);
        slot2Label = mRootView.findViewById(R.id.slot2Description);
        slot2DetailLabel = mRootView.findViewById(R.id.slot2DetailedDescription);
        slot2LowLimitLabel = mRootView.findViewById(R.id.slot2LowLimit);
        slot2HighLimitLabel = mRootView.findViewById(R.id.slot2HighLimit);

        slot3Val = mRootView.findViewById(R.id.slot3Value);
        slot3Label = mRootView.findViewById(R.id.slot3Description);
        slot3DetailLabel = mRootView.findViewById(R.id.slot3DetailedDescription);
        slot3LowLimitLabel = mRootView.findViewById(R.id.slot3LowLimit);
        slot3HighLimitLabel = mRootView.findViewById(R.id.slot3HighLimit);

        slot4Val = mRootView.findViewById(R.id.slot4Value);
        slot4Label = mRootView.findViewById(R.id.slot4Description);
        slot4DetailLabel = mRootView.findViewById(R.id.slot4DetailedDescription);
        slot4LowLimitLabel = mRootView.findViewById(R.id.slot4LowLimit);
        slot4HighLimitLabel = mRootView.findViewById(R.id.slot4HighLimit);

        slot5Val = mRootView.findViewById(R.id.slot5Value);
        slot5Label = mRootView.findViewById(R.id.slot5Description);
        slot5DetailLabel = mRootView.findViewById(R.id.slot5DetailedDescription);
        slot5LowLimitLabel = mRootView.findViewById(R.id.slot5LowLimit);
        slot5HighLimitLabel = mRootView.findViewById(R.id.slot5HighLimit);

        slot6Val = mRootView.findViewById(R.id.slot6Value);
        slot6Label = mRootView.findViewById(R.id.slot6Description);
        slot6DetailLabel = mRootView.findViewById(R.id.slot6DetailedDescription);
        slot6LowLimitLabel = mRootView.findViewById(R.id.slot6LowLimit);
        slot6HighLimitLabel = mRootView.findViewById(R.id.slot6HighLimit);

        powerInVal = mRootView.findViewById(R.id.powerInValue);
        powerInLabel = mRootView.findViewById(R.id.powerIn);

        addClickListeners(mRootView, R.id.readings_view);

        return mRootView;
    }


    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
    {
        // Selection events can arrive before rmu1Status is available; without this guard the write
        // below and updateUI would dereference null.
        if (rmu1Status == null)
            return;

        // Only the unit spinner changes which unit is shown, and any selection still triggers a
        // full refresh.
        if (parent == picker)
            rmu1Status.selectedRmu = pos;

        updateUI();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {
    }

    /**
     * Draws one slot row: the detailed range text, the measurement name, the two limit labels and
     * the value, with the value's background chosen from the slot's limits or over-range state.
     */
    private void updateSlot(int slot, AppCompatTextView slotLowLimitLabel, AppCompatTextView slotHighLimitLabel, AppCompatTextView slotVal, AppCompatTextView slotLabel, AppCompatTextView slotDetailedLabel)
    {
        // Must run before the labels below, because they read slotEnable and the limit fields it
        // sets for this slot.
        updateLimits(slot);

        slotDetailedLabel.setText(getSlotDescription(slot));
        // A slot whose config flag 1 is clear in the parameter data reads "DISABLED" and stays
        // greyed even if the original data still enables it.
        slotDetailedLabel.setEnabled(slotEnable && !slotDetailedLabel.getText().equals("DISABLED"));

        // 8192: 4-20 mA system flag
        if (rmu1Status.selectedRmu == 0)
            slotLabel.setText(MBP_STRUCTS.IsFlagSet(rmu1Status.paramData.systemFlags, 8192) ? MBP_STRUCTS.FOURTOTWENTY_MEASUREMENT_DESCRIPTION(slot) : MBP_STRUCTS.MEASUREMENT_DESCRIPTION(rmu1Status.paramData.getChannel(), slot));
        else
            slotLabel.setText(MBP_STRUCTS.INT1_MEASUREMENT_DESCRIPTION(rmu1Status.paramXlData.getChannel(), slot));

        // Disabled limits show a single space, so the label keeps its place in the layout without
        // showing a number.
        slotLowLimitLabel.setText(lowLimitEnable && slotEnable ? MBP_STRUCTS.decimalFormat.format(lowLimit) : " ");
        slotHighLimitLabel.setText(highLimitEnable && slotEnable ? MBP_STRUCTS.decimalFormat.format(highLimit) : " ");
        // Limit labels are reset to no background on every refresh so no earlier style carries
        // over.
        slotLowLimitLabel.setTextAppearance(getContext(), R.style.bgNone);
        slotLowLimitLabel.setEnabled(lowLimitEnable && slotEnable);
        slotHighLimitLabel.setTextAppearance(getContext(), R.style.bgNone);
        slotHighLimitLabel.setEnabled(highLimitEnable && slotEnable);

        // A sub-unit value comes from row selectedRmu - 1 of subRmuSlotReadings; the main unit's
        // value comes from slotReadings.
        double slotValue = rmu1Status.isSubRmuSelected() ? rmu1Status.subRmuSlotReadings[rmu1Status.selectedRmu - 1][slot] : rmu1Status.slotReadings[slot];

        // An empty result means the slot is enabled and not over range, so the number itself is
        // shown and compared with the limits.
        String limitOverLimitDescr = getLimitDescription(slot);
        if (limitOverLimitDescr.isEmpty())
        {
            slotVal.setText(MBP_STRUCTS.decimalFormat.format(slotValue));

            if (lowLimitEnable && highLimitEnable)
            {
                // Low above high marks a band that is out of range: with low 10 and high 2, a
                // value of 5 is red while 1 or 12 is green.
                if (lowLimit > highLimit)
                {
                    if (slotValue > highLimit && slotValue < lowLimit)
                        slotVal.setTextAppearance(getContext(), R.style.bgRed);
                    else
                        slotVal.setTextAppearance(getContext(), R.style.bgGreen);
                }
                else
                {
                    // Normal order: with low 2 and high 10, a value of 12 or 1 is red and 5 is
                    // green; values equal to a limit stay green.
                    if (slotValue > highLimit || slotValue < lowLimit)
                        slotVal.setTextAppearance(getContext(), R.style.bgRed);
                    else
                        slotVal.setTextAppearance(getContext(), R.style.bgGreen);
                }
            }
            else if (lowLimitEnable && !highLimitEnable)
            {
                if (slotValue < lowLimit)
                    slotVal.setTextAppearance(getContext(), R.style.bgRed);
                else
                    slotVal.setTextAppearance(getContext(), R.style.bgGreen);
            }
            else if (highLimitEnable && !lowLimitEnable)
            {
                if (slotValue > highLimit)
                    slotVal.setTextAppearance(getContext(), R.style.bgRed);
                else
                    slotVal.setTextAppearance(getContext(), R.style.bgGreen);
            }
            else
                slotVal.setTextAppearance(getContext(), R.style.bgNone);
        }
        else
        {
            // The text replaces the number: "---" for a disabled slot, or OVER+ or OVER- when the
            // unit flags the slot as over range.
            slotVal.setText(limitOverLimitDescr);
            if (!limitOverLimitDescr.equals("0.000"))
                slotVal.setTextAppearance(getContext(), R.style.bgRed);
        }

        // Value and name are greyed together with the slot's enable state so a disabled slot reads
        // as inactive.
        slotVal.setEnabled(slotEnable);
        slotLabel.setEnabled(slotEnable);
    }

    // Config flags: 1 = slot enabled, 2 = low limit enabled, 4 = high limit enabled
    private void updateLimits(int slot)
    {
        // Limits come from the original parameter data, not from paramData; for a sub-unit the
        // slot is also turned off by a non-zero entry in subRmuSlotDisabled.
        if (rmu1Status.isSubRmuSelected())
        {
            if (rmu1Status.originalParamXlData != null)
            {
                // Slot enable needs both the unit not reporting the slot as disabled and config
                // flag 1; a configFlags value of 5 gives slot on, low limit off, high limit on.
                slotEnable = rmu1Status.subRmuSlotDisabled[rmu1Status.selectedRmu - 1][slot] == 0 && MBP_STRUCTS.IsFlagSet(rmu1Status.originalParamXlData.slot[rmu1Status.selectedRmu - 1][slot].configFlags, 1);
                lowLimitEnable = MBP_STRUCTS.IsFlagSet(rmu1Status.originalParamXlData.slot[rmu1Status.selectedRmu - 1][slot].configFlags, 2);
                highLimitEnable = MBP_STRUCTS.IsFlagSet(rmu1Status.originalParamXlData.slot[rmu1Status.selectedRmu - 1][slot].configFlags, 4);
                lowLimit = rmu1Status.originalParamXlData.slot[rmu1Status.selectedRmu - 1][slot].lowLimit;
                highLimit = rmu1Status.originalParamXlData.slot[rmu1Status.selectedRmu - 1][slot].highLimit;
            }
        }
        else if (rmu1Status.originalParamData != null)
        {
            slotEnable = rmu1Status.slotDisabled[slot] == 0 && MBP_STRUCTS.IsFlagSet(rmu1Status.originalParamData.slot[slot].configFlags, 1);
            lowLimitEnable = MBP_STRUCTS.IsFlagSet(rmu1Status.originalParamData.slot[slot].configFlags, 2);
            highLimitEnable = MBP_STRUCTS.IsFlagSet(rmu1Status.originalParamData.slot[slot].configFlags, 4);
            lowLimit = rmu1Status.originalParamData.slot[slot].lowLimit;
            highLimit = rmu1Status.originalParamData.slot[slot].highLimit;
        }
    }

    /**
     * Returns "---" for a disabled slot, "OVER+" or "OVER-" for an over-range slot, and an empty
     * string otherwise.
     */
    private String getLimitDescription(int slot)
    {
        String limitOverLimitDescr = "";
        updateLimits(slot);

        if (!slotEnable)
            return "---";

        // For a sub-RMU the over-range flags are read from row selectedRmu - 1 of the sub-RMU
        // arrays, as the readings are. OVER+ takes priority when both flags are set.
        if ((!rmu1Status.isSubRmuSelected() && rmu1Status.slotOverPos[slot] != 0) || (rmu1Status.isSubRmuSelected() && rmu1Status.subRmuSlotOverPos[rmu1Status.selectedRmu - 1][slot] != 0))
            limitOverLimitDescr = "OVER+";
        else if ((rmu1Status.isSubRmuSelected() || rmu1Status.slotOverNeg[slot] != 0) && (!rmu1Status.isSubRmuSelected() || rmu1Status.subRmuSlotOverNeg[rmu1Status.selectedRmu - 1][slot] != 0))
            limitOverLimitDescr = "OVER-";

        return limitOverLimitDescr;
    }

    private String getSlotDescription(int slot)
    {
        String slotDescr = "DISABLED";
        // rangeIndex stays 0 when the channel and slot have only one range; otherwise it is read
        // from the analog type of the active channel.
        short rangeIndex = 0; //default if !MEASUREMENT_DESCRIPTION_MULTIRANGE(...)

        if (rmu1Status.selectedRmu == 0)
        {
            // Uses the current paramData rather than the original copy, so this text tracks the
            // parameters as they are now.
            if (MBP_STRUCTS.IsFlagSet(rmu1Status.paramData.slot[slot].configFlags, 1))
            {
                if (MBP_STRUCTS.MEASUREMENT_DESCRIPTION_MULTIRANGE(rmu1Status.paramData.getChannel(), slot))
                    rangeIndex = rmu1Status.paramData.analogType[rmu1Status.paramData.getChannel()].getRange(slot);

                slotDescr = MBP_STRUCTS.MEASUREMENT_DESCRIPTION_RANGE(rmu1Status.paramData.getChannel(), slot, rangeIndex);
            }
        }
        else
        {
            // Sub-RMU rows, of config flags and of analog types, are indexed selectedRmu - 1.
            if (MBP_STRUCTS.IsFlagSet(rmu1Status.paramXlData.slot[rmu1Status.selectedRmu - 1][slot].configFlags, 1))
            {
                if (MBP_STRUCTS.INT1_MEASUREMENT_DESCRIPTION_MULTIRANGE(rmu1Status.paramXlData.getChannel(), slot))
                    rangeIndex = rmu1Status.paramXlData.analogType[rmu1Status.selectedRmu - 1][rmu1Status.paramXlData.getChannel()].getRange(slot);

                slotDescr = MBP_STRUCTS.INT1_MEASUREMENT_DESCRIPTION_RANGE(rmu1Status.paramXlData.getChannel(), slot, rangeIndex);
            }
        }

        return slotDescr;
    }

    @Override
    public void updateUI()
    {
        // The title is set before the service check so it shows even when there is no Bluetooth
        // service yet.
        setTitle(R.string.title_readings);

        if (mBTService == null)
            return;

        // Read once here so the button, header and power row all use the same connection state for
        // this refresh.
        boolean btServiceConnected = mBTService.isConnected();

        updateReadingsBtn.setEnabled(btServiceConnected);
        // The spinner is hidden when sub-units are not shown, but selectedRmu keeps its value.
        picker.setVisibility(rmu1Status.showSubRmus ? View.VISIBLE : View.GONE);

        // The sub-unit title is used only when sub-units are shown and one is selected; in every
        // other case the main unit's title is used.
        slotHeader.setText(String.format(Locale.ENGLISH, "%s", (rmu1Status.showSubRmus && rmu1Status.isSubRmuSelected()) ? MBP_STRUCTS.INT1_MEASUREMENT_DESCRIPTION_TITLE(rmu1Status.paramXlData.getChannel()) : MBP_STRUCTS.MEASUREMENT_DESCRIPTION_TITLE(rmu1Status.paramData.getChannel())));
        slotHeader.setGravity(Gravity.CENTER_HORIZONTAL);

        updateSlot(0, slot1LowLimitLabel, slot1HighLimitLabel, slot1Val, slot1Label, slot1DetailLabel);
        updateSlot(1, slot2LowLimitLabel, slot2HighLimitLabel, slot2Val, slot2Label, slot2DetailLabel);
        updateSlot(2, slot3LowLimitLabel, slot3HighLimitLabel, slot3Val, slot3Label, slot3DetailLabel);
        updateSlot(3, slot4LowLimitLabel, slot4HighLimitLabel, slot4Val, slot4Label, slot4DetailLabel);
        updateSlot(4, slot5LowLimitLabel, slot5HighLimitLabel, slot5Val, slot5Label, slot5DetailLabel);
        updateSlot(5, slot6LowLimitLabel, slot6HighLimitLabel, slot6Val, slot6Label, slot6DetailLabel);

        // The sub-RMU battery comes from the selected sub-unit's row, selectedRmu - 1.
        float battery = rmu1Status.isSubRmuSelected() ? rmu1Status.subRmuBatteryVolts[rmu1Status.selectedRmu - 1] : rmu1Status.batteryVolts;
        // The thresholds are divided by 1000 to match the battery value; a stored 3300 becomes
        // 3.3. They always come from the main unit's paramData, even when a sub-unit is selected.
        float batLow = rmu1Status.paramData.batteryLowThreshold / 1000f;
        float batDead = rmu1Status.paramData.batteryDeadThreshold / 1000f;
        String batInDescr = "GOOD";
        int batStyle = R.style.bgGreen;

        // The dead check runs after the low check and overrides it: with low 3.3 and dead 3.0, a
        // battery of 3.1 gives LOW in yellow and 2.9 gives DEAD in red.
        if (battery < batLow)
        {
            batStyle = R.style.bgYellow;
            batInDescr = "LOW";
        }
        if (battery < batDead)
        {
            batStyle = R.style.bgRed;
            batInDescr = "DEAD";
        }

        slotHeader.setEnabled(btServiceConnected);

        // While disconnected the power row shows "---" with no color, whatever the stored battery
        // value is.
        powerInVal.setText(btServiceConnected ? batInDescr : "---");
        powerInVal.setTextAppearance(getContext(), btServiceConnected ? batStyle : R.style.bgNone);
        powerInVal.setEnabled(btServiceConnected);
        powerInLabel.setEnabled(btServiceConnected);

        updateReadingsBtn.setText(R.string.update_readings_btn);
        // Clickability follows a fresh isConnected call, separate from the enabled state set
        // above.
        updateReadingsBtn.setClickable(mBTService.isConnected());
    }

    @Override
    public void onClick(View v)
    {
        if (mBTService == null)
            return;

        if (v.getId() == R.id.slotReadingUpdateButton)
        {
            // Handler() with no argument binds to the current thread's looper, so the request runs
            // after onClick returns and the updateUI call below runs first.
            new Handler().post(() ->
            {
                BusyScreen.update("Requesting New Readings", 30);
                Log.i(TAG, "Ping");
                // Asks the device for new readings; this method does not redraw the values itself,
                // and they appear on a later updateUI.
                mBTService.mMbp.UpdateReadings();
            });
        }

        // Runs for any click once the service exists, not only for the update button.
        updateUI();
    }
}
