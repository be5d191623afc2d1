/*
 * Fragment screen that edits one measurement slot of the selected RMU or sub-RMU. It edits the
 * slot's enable, limit, digital-input and interruption flags, its limit values, its scale and
 * offset, and its input range, and it shows the latest reading against the limits. The slot record
 * is looked up once in updateUI from rmu1Status and is then edited in place by the text, click,
 * spinner and calculator handlers. The text and click handlers then call updateUI, which redraws
 * every view from that record. Views are found in onCreateView, and the range spinner is filled
 * once the Bluetooth service connects.
 */
package com.draverel.RMU1config;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.RadioGroup;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.appcompat.widget.SwitchCompat;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Measurement slot view.
 * Presents measurement specific data for one slot. (Limits, scale and offset, reading, etc.)
 */

public class MeasurementSlot extends ViewContainerKeyboard {

    private static final String TAG = "MeasurementSlot";
    private final String fourTo20mAUnit = "DC A";

    /**
     * Slot record being edited. It is null until updateUI binds it, from paramXlData.slot[0] for a
     * sub-RMU or from paramData.slot otherwise. The handlers write into it directly, so every edit
     * lands in rmu1Status's parameter tables.
     */
    private MBP_STRUCTS.T_PARAM_SLOT_PARAMETERS slot = null;
    /**
     * Set each time the coupon calculator opens. It is true when bit 0x200 of the channel's analog
     * slot word is set, and it chooses the AC coupon size and shunt over the DC coupon size when
     * reading and saving.
     */
    boolean acCoupon = false;
    /**
     * Shunt resistance that the coupon scale is divided by. It is 1.0 for DC coupons and the
     * stored AC coupon shunt for AC ones, and it is clamped to 0.01..10000 when typed in the
     * dialog.
     */
    float extShuntResistance = 0.0f;
    /**
     * Coupon area shown in the dialog. While the dialog is open it is held in the unit recorded in
     * couponSizeUnitsIndex, and it is converted back to square meters only on save.
     */
    float couponSrcArea = 0f;


    // View member objects
    private AppCompatTextView heading;
    private SwitchCompat enableMeasurement;
    private AppCompatTextView enableMeasurementLabel;

    private SwitchCompat digitalInput;
    private AppCompatTextView digitalInputLabel;

    private SwitchCompat ignoreInterruptionSwitch;
    private AppCompatTextView ignoreInterruptionLabel;

    private AppCompatTextView limitsLabel;

    /**
     * These four edit fields are matched by object identity in textChangedAction and by id in
     * getDialogTitle, so both methods must change together if a field is added.
     */
    private AppCompatEditText lowLimits;
    private AppCompatTextView lowLimitUnit;
    private AppCompatTextView lowLimitLabel;
    private SwitchCompat lowLimitDisable;

    private AppCompatTextView readingValue;
    private AppCompatTextView readingUnit;
    private AppCompatTextView readingLabel;
    private ImageButton updateBtn;

    private AppCompatEditText highLimits;
    private AppCompatTextView highLimitUnit;
    private AppCompatTextView highLimitLabel;
    private SwitchCompat highLimitDisable;

    private AppCompatTextView scalingAndOffsetLabel;

    private AppCompatEditText scaling;
    private AppCompatTextView scalingLabel;

    private AppCompatEditText offset;
    private AppCompatTextView offsetLabel;

    private AppCompatButton calculatorBtn;
    private AppCompatTextView cortalkRepLabel;

    private AppCompatTextView rangeLabel;
    private AppCompatSpinner rangeSpinner;

    // Slot being edited
    private int slotNumber = 0;

    /**
     * Creates a new {@link MeasurementSlot} object
     */
    public MeasurementSlot() {
        slot = null;
        Log.d(TAG, "New Measurement Slot View");
    }

    /**
     * Factory that sets slotNumber on the new instance. The number survives recreation only
     * because onSaveInstanceState stores it under the "slotNumber" key, which onCreate and
     * onCreateView read back.
     */
    public static MeasurementSlot newInstance(int slotNumber) {
        MeasurementSlot s = new MeasurementSlot();
        s.slotNumber = slotNumber;
        return s;
    }

    @Override
    public final String getTAG() { return TAG; }

    /**
     * Titles for the keyboard dialog of each editable field. Any view that is not an edit text, or
     * an edit text with an unlisted id, gets an empty title.
     */
    @Override
    public String getDialogTitle(View v) {
        if (v instanceof AppCompatEditText) {
            switch (v.getId()) {
                case R.id.slotHighLimit:
                    return "High Limit";
                case R.id.slotLowLimit:
                    return "Low Limit";
                case R.id.scalingEditView:
                    return "Scaling";
                case R.id.offsetEditView:
                    return "Offset";
            }
        }
        return "";
    }

    /**
     * Writes typed text into the slot field that belongs to the view. Text that does not parse as
     * a float returns before the slot is touched and before updateUI runs, so one bad entry leaves
     * the stored value as it was. A view that matches none of the four fields still causes a
     * redraw.
     */
    @Override
    public void textChangedAction(View v, String s) {
        if (mBTService == null) return;
        float limitVal;
        float scaleOffset;
        // Limits, scale and offset are stored exactly as typed, with no range or ordering check
        // here. A low limit above the high limit is accepted, and updateUI treats it as an
        // inverted band.
        if (v == highLimits) {
            try {
                limitVal = Float.parseFloat(s);
            } catch (NumberFormatException e){
                return;
            }
            slot.highLimit = limitVal;
        } else if (v == lowLimits) {
            try {
                limitVal = Float.parseFloat(s);
            } catch (NumberFormatException e){
                return;
            }
            slot.lowLimit = limitVal;
        } else if (v == scaling) {
            try {
                scaleOffset = Float.parseFloat(s);
            } catch (NumberFormatException e){
                return;
            }
            slot.slotScaleFactor = scaleOffset;
        } else if (v == offset) {
            try {
                scaleOffset = Float.parseFloat(s);
            } catch (NumberFormatException e){
                return;
            }
            slot.slotOffsetFactor = scaleOffset;
        }
        updateUI();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that a recreated fragment edits the same slot; without it the slot number would
        // fall back to 0.
        outState.putInt("slotNumber", slotNumber);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restore State if applicable
        if (savedInstanceState != null) {
            // Restored here and again in onCreateView, so slotNumber is set whichever of the two
            // runs with the saved bundle.
            slotNumber = savedInstanceState.getInt("slotNumber");
        }
        Log.d(TAG, "onCreate slotNumber = " + slotNumber);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the View
        if (savedInstanceState != null) {
            slotNumber = savedInstanceState.getInt("slotNumber");
        }
        // Inflated without attaching, because the fragment machinery adds the returned view to the
        // container itself.
        mRootView = inflater.inflate(R.layout.measurement_slot_view, container, false);
        Log.d(TAG, "onCreate slotNumber = " + slotNumber);

        // Find the views
        heading = mRootView.findViewById(R.id.measurement_slot_heading);
        enableMeasurement = mRootView.findViewById(R.id.enableMeasurementSwitch);
        enableMeasurementLabel = mRootView.findViewById(R.id.enableMeasurementTextView);
        ignoreInterruptionSwitch = mRootView.findViewById(R.id.ignoreDuringInterruptionSwitch);
        ignoreInterruptionLabel = mRootView.findViewById(R.id.ignoreDuringInterruptionTextView);
        digitalInput = mRootView.findViewById(R.id.digitalInSwitch);
        digitalInputLabel = mRootView.findViewById(R.id.digitalInTextView);
        limitsLabel = mRootView.findViewById(R.id.limitsHeading);
        
        // Low limit views
        lowLimits = mRootView.findViewById(R.id.slotLowLimit);
        // Each edit field drops focus as soon as it is found, so no field starts with the keyboard
        // target.
        lowLimits.clearFocus();
        lowLimitUnit = mRootView.findViewById(R.id.slotLowLimitUnit);
        lowLimitLabel = mRootView.findViewById(R.id.slotLowLabel);
        lowLimitDisable = mRootView.findViewById(R.id.slotLowDisableSwitch);

        // Reading update views
        readingValue = mRootView.findViewById(R.id.slotReading);
        readingUnit = mRootView.findViewById(R.id.slotReadingUnit);
        readingLabel = mRootView.findViewById(R.id.slotReadingLabel);
        updateBtn = mRootView.findViewById(R.id.slotReadingUpdateButton);

        // High Limit views
        highLimits = mRootView.findViewById(R.id.slotHighLimit);
        highLimits.clearFocus();
        highLimitUnit = mRootView.findViewById(R.id.slotHighLimitUnit);
        highLimitLabel = mRootView.findViewById(R.id.slotHighLabel);
        highLimitDisable = mRootView.findViewById(R.id.slotHighDisableSwitch);

        // Scaling and Offset views
        scalingAndOffsetLabel = mRootView.findViewById(R.id.scalingAndOffsetHeading);
        scaling = mRootView.findViewById(R.id.scalingEditView);
        scaling.clearFocus();
        scalingLabel = mRootView.findViewById(R.id.scalingTextView);
        offset = mRootView.findViewById(R.id.offsetEditView);
        offset.clearFocus();
        offsetLabel = mRootView.findViewById(R.id.offsetTextView);
        calculatorBtn = mRootView.findViewById(R.id.calculatorButton);
        cortalkRepLabel = mRootView.findViewById(R.id.contact_representative);

        // Range views
        rangeLabel = mRootView.findViewById(R.id.rangeHeading);
        rangeSpinner = mRootView.findViewById(R.id.rangeSpinner);

        // On click listeners
        addClickListeners(mRootView, R.id.measurement_slot_view);

        return mRootView;
    }

    /**
     * Fills the range spinner once the service is connected, then redraws. The spinner setup is
     * skipped when the fragment has no context, but updateUI still runs.
     */
    @Override
    public void onBtServiceConnected(BTService btService) {
        super.onBtServiceConnected(btService);

        if (getContext() != null) {
            // Configure the spinner based on the range of the channel
            boolean isSubRmu = rmu1Status.isSubRmuSelected();
            boolean isMultiRange;
            if (isSubRmu) {
                isMultiRange = MBP_STRUCTS.INT1_MEASUREMENT_DESCRIPTION_MULTIRANGE(
                        rmu1Status.paramXlData.getChannel(), slotNumber);
            } else {
                isMultiRange = MBP_STRUCTS.MEASUREMENT_DESCRIPTION_MULTIRANGE(rmu1Status.paramData.getChannel(),
                        slotNumber);
            }

            // Multi-range slots offer three ranges, indexed 0 to 2, and other slots offer one. The
            // spinner position chosen later is written straight back as the range index.
            final int numRanges = isMultiRange ? 3 : 1;
            ArrayList<String> ranges = new ArrayList<>();
            for (int i = 0; i < numRanges; i++){
                String ss;
                if (isSubRmu) {
                    ss = MBP_STRUCTS.INT1_MEASUREMENT_DESCRIPTION_RANGE(rmu1Status.paramXlData.getChannel(), slotNumber,
                            i);
                } else {
                    ss = MBP_STRUCTS.MEASUREMENT_DESCRIPTION_RANGE(rmu1Status.paramData.getChannel(), slotNumber,
                            i);
                }
                if (isSubRmu) {
                    isMultiRange = MBP_STRUCTS.INT1_MEASUREMENT_DESCRIPTION_MULTIRANGE(
                            rmu1Status.paramXlData.getChannel(), slotNumber);
                } else {
                    isMultiRange = MBP_STRUCTS.MEASUREMENT_DESCRIPTION_MULTIRANGE(rmu1Status.paramData.getChannel(),
                            slotNumber);
                }
                // Multi-range entries get a prefix by index. For example, index 1 of a three-range
                // slot reads "Med:\t" followed by that range's description. A single-range entry
                // has no prefix.
                if (isMultiRange) {
                    switch (i) {
                        case 0:
                            ss = "Low:\t" + ss;
                            break;
                        case 1:
                            ss = "Med:\t" + ss;
                            break;
                        case 2:
                        default:
                            ss = "High:\t" + ss;
                            break;
                    }
                }
                ranges.add(ss);
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(),
                    android.R.layout.simple_spinner_dropdown_item, ranges);
            // The adapter is built from plain description strings, so the spinner position and the
            // range index line up one to one.
            rangeSpinner.setAdapter(adapter);
            rangeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                // Single-range slots never write a range. Otherwise the selected position is
                // stored as the slot's range on the channel's analog type, using row 0 of the
                // sub-RMU table when a sub-RMU is selected, and the choice is rechecked on each
                // selection.
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // If the range changed, update the range accordingly
                    if (numRanges != 1 && !rmu1Status.isSubRmuSelected()) {
                        rmu1Status.paramData.analogType[rmu1Status.paramData.getChannel()].setRange(slotNumber, (short) i);
                    } else
                    if (numRanges != 1 && rmu1Status.isSubRmuSelected()) {
                        rmu1Status.paramXlData.analogType[0][rmu1Status.paramXlData.getChannel()].setRange(slotNumber, (short) i);
                    }
                }
                
                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {}
            });
        }

        updateUI();
    }

    /**
     * Returns a status text that replaces the reading, or an empty string when the live reading
     * should be shown. It reads originalParamData rather than the edited paramData. A missing
     * original record, a clear enable bit 1, or a slot marked disabled gives a formatted zero.
     * Otherwise it gives OVER+ or OVER- for an over-range flag, with the positive flag checked
     * first. Sub-RMU lookups use row 0 of the two-dimensional tables.
     */
    String getLimitDescription(int slotIndex) {
        int flags;
        boolean configFlagsGood;
        if (!rmu1Status.isSubRmuSelected()) {
            // RMU flags
            if (rmu1Status.originalParamData != null) {
                flags = rmu1Status.originalParamData.slot[slotIndex].configFlags;
                configFlagsGood = MBP_STRUCTS.IsFlagSet(flags, 1) && rmu1Status.slotDisabled[slotIndex] == 0;
            } else {
                configFlagsGood = false;
            }
            if (!configFlagsGood) {
                // The formatted zero is the marker that updateUI compares against to leave the
                // reading uncoloured.
                return MBP_STRUCTS.decimalFormat.format(0.0f);
            }
            if (rmu1Status.slotOverPos[slotIndex] != 0) {
                return "OVER+";
            }
            if (rmu1Status.slotOverNeg[slotIndex] != 0) {
                return "OVER-";
            }
        } else {
            // sub RMU flags
            if (rmu1Status.originalParamXlData != null) {
                flags = rmu1Status.originalParamXlData.slot[0][slotIndex].configFlags;
                configFlagsGood = MBP_STRUCTS.IsFlagSet(flags, 1) &&
                        rmu1Status.subRmuSlotDisabled[0][slotIndex] == 0;
            } else {
                configFlagsGood = false;
            }
            if (!configFlagsGood) {
                return MBP_STRUCTS.decimalFormat.format(0.0f);
            }
            if (rmu1Status.subRmuSlotOverPos[0][slotIndex] != 0) {
                return "OVER+";
            }
            if (rmu1Status.subRmuSlotOverNeg[0][slotIndex] != 0) {
                return "OVER-";
            }
        }
        return "";
    }

    /**
     * Opens the calculator that matches the button text set by updateUI. The dialog callbacks
     * share showingAlert: raising a validation alert sets it and the alert's Okay button clears
     * it, so a save can tell that a value was just rejected.
     */
    private void calculatorBtnClicked(){
        AtomicBoolean showingAlert = new AtomicBoolean(false);

        // Shunt calculations
        if (calculatorBtn.getText().equals("Shunt Calculator")) {
            String[] hints = {"Shunt full scale amps", "Shunt full scale milliVolts"};
            // The default amps are the current that the present scale gives at 50 mV. For example,
            // a scale of 2000 shows 2000 * 0.05 = 100 A.
            String[] defaults = {MBP_STRUCTS.decimalFormat.format(slot.slotScaleFactor * 0.05),
                    "50.0"};
            showTextDialog("Current Shunt Calculator", hints, defaults, defaults[0].length(),
                    mOnDismissListener, new TextDialogInterface() {
                @Override
                public boolean saveAndClose(String[] input) {
                    // Defaults of 1 keep the division defined when parsing fails. If the amps
                    // parse but the millivolts do not, the millivolts stay 1. Example: 100 A at 50
                    // mV gives 100 / 50 * 1000 = 2000.
                    float fullScaleAmps = 1;
                    float fullScaleMilliVolts = 1;
                    try {
                        fullScaleAmps = Float.parseFloat(input[0]);
                        fullScaleMilliVolts = Float.parseFloat(input[1]);
                    } catch (NumberFormatException e) {
                        Log.w(TAG, "Unable to parse current calculator response");
                    }
                    // The full scale current divided by the full scale millivolts yields
                    // the slot scale factor. multiply by 1000 to convert millivolts to volts
                    slot.slotScaleFactor = (fullScaleAmps / fullScaleMilliVolts) * 1000;
                    clearKeyboard();
                    updateUI();
                    // Returns whether a validation alert is still open; the scale has already been
                    // written either way.
                    return showingAlert.get();
                }

                @Override
                public String sanitizeData(String data, int viewId) {
                    // Checks each field as it is entered, with viewId 0 for amps and 1 for
                    // millivolts. Unparsable text becomes "1.0". Out-of-range values raise an
                    // alert, set showingAlert and come back clamped. Amps below 0 become 0.0 and
                    // amps above 1e6 become 1000000. Millivolts below 1 become 1.0 and millivolts
                    // above 150 become 150.0.
                    float n;
                    try {
                        n = Float.parseFloat(data);
                    } catch (NumberFormatException e) {
                        return "1.0";
                    }
                    if (viewId == 0) {
                        if (n < 0) {
                            new AlertDialog.Builder(getActivity())
                                    .setTitle("Invalid Parameter")
                                    .setMessage("Full Scale Amps must by > 0A")
                                    .setPositiveButton("Okay",
                                            (dialogInterface, i) -> {
                                                showingAlert.set(false);
                                            })
                                    .show();
                            showingAlert.set(true);
                            return "0.0";
                        }
                        if (n > 1e6) {
                            new AlertDialog.Builder(getActivity())
                                    .setTitle("Invalid Parameter")
                                    .setMessage("Full Scale Amps must by ≤ 1000000A")
                                    .setPositiveButton("Okay",
                                            (dialogInterface, i) -> {
                                                showingAlert.set(false);
                                            })
                                    .show();
                            showingAlert.set(true);
                            return "1000000";
                        }
                    } else if (viewId == 1) {
                        if (n < 1) {
                            new AlertDialog.Builder(getActivity())
                                    .setTitle("Invalid Parameter")
                                    .setMessage("Full Scale milliVolts must by > 1mV")
                                    .setPositiveButton("Okay",
                                            (dialogInterface, i) -> {
                                                showingAlert.set(false);
                                            })
                                    .show();
                            showingAlert.set(true);
                            return "1.0";
                        }
                        if (n > 150) {
                            new AlertDialog.Builder(getActivity())
                                    .setTitle("Invalid Parameter")
                                    .setMessage("Full Scale milliVolts must by ≤ 150mV")
                                    .setPositiveButton("Okay",
                                            (dialogInterface, i) -> {
                                                showingAlert.set(false);
                                            })
                                    .show();
                            showingAlert.set(true);
                            return "150.0";
                        }
                    }
                    return data;
                }

                @Override
                public void close() {
                    clearKeyboard();
                }
            });

        }
        // 4-20mA calculations
        else if (calculatorBtn.getText().equals("4-20mA Calculator")) {
            // 0.04 V and 0.2 V are 4 mA and 20 mA across 10 ohms. Each default is that voltage
            // passed through the present scale and offset, so the dialog opens showing what the
            // slot would read at each end of the loop.
            String[] hints = {
                    "4mA Reading",
                    "20mA Reading",
                    "Loop Shunt Resistor (ohms)"};
            // Readings at 4mA and 20mA across the default 10 ohm loop shunt
            String[] defaults = {MBP_STRUCTS.decimalFormat.format(0.040000003f * slot.slotScaleFactor +
                    slot.slotOffsetFactor),
                    MBP_STRUCTS.decimalFormat.format(0.19999999f * slot.slotScaleFactor +
                            slot.slotOffsetFactor),
                    MBP_STRUCTS.decimalFormat.format(10.0f)};
            showTextDialog("4-20mA Calculator", hints, defaults, 0, mOnDismissListener,
                    new TextDialogInterface() {
                @Override
                public boolean saveAndClose(String[] input) {
                    // The starting values are the present readings, so a field that fails to parse
                    // keeps its present reading. Parsing stops at the first failure. Any failure
                    // also puts the resistor back to 10 ohms, even when a reading was what failed.
                    float fourmA = 0.040000003f * slot.slotScaleFactor + slot.slotOffsetFactor;
                    float twentymA = 0.19999999f * slot.slotScaleFactor + slot.slotOffsetFactor;
                    float loopShuntResistor = 10;
                    try {
                        fourmA = Float.parseFloat(input[0]);
                        twentymA = Float.parseFloat(input[1]);
                        loopShuntResistor = Float.parseFloat(input[2]);
                    } catch (NumberFormatException e) {
                        Log.w(TAG, "Unable to parse 4-20mA calculator response");
                        loopShuntResistor = 10;
                    }
                    // The 16 mA span across the resistor is the full-scale voltage. Example:
                    // readings 0 and 100 with 10 ohms give 0.16 V, a scale of (100 - 0) / 0.16 =
                    // 625 and an offset of 100 - 625 * 0.02 * 10 = -25. So 0.04 V maps to 0 and
                    // 0.2 V maps to 100.
                    float fullScaleVoltage = 0.016f * loopShuntResistor;
                    slot.slotScaleFactor = (twentymA - fourmA) / fullScaleVoltage;
                    slot.slotOffsetFactor = twentymA - slot.slotScaleFactor * (20.0f / 1000.0f)
                            * loopShuntResistor;
                    clearKeyboard();
                    updateUI();
                    // Always reports false, unlike the shunt calculator, which reports the alert
                    // state.
                    return false;
                }

                // Unparsable text in any of the three fields becomes "1.0". The resistance is
                // raised to at least 0.001, and values from 100000 up become 100000, with no alert
                // in either case.
                @Override
                public String sanitizeData(String data, int viewId) {
                    float n;
                    try {
                        n = Float.parseFloat(data);
                    } catch (NumberFormatException e) {
                        return "1.0";
                    }
                    if (viewId == 2) {
                        // Only the third field, the loop shunt resistance, is clamped here; the
                        // readings are passed through unchanged.
                        if (n < 0.001) {
                            return "0.001";
                        }
                        if (n >= 100e3) {
                            return "100000";
                        }
                    }
                    return data;
                }

                @Override
                public void close() {
                    clearKeyboard();
                }
            });
        }
        // Coupon calculations
        else if (calculatorBtn.getText().equals("Coupon Calculator")) {
            // Return if the fragment is closing
            if (getContext() == null)
                return;
            // Check the AC Coupon flag
            if ((rmu1Status.paramData.analogType[rmu1Status.paramData.getChannel()]
                    .slot[slotNumber] & 0x200) == 0x200) {
                // When bit 0x200 is set, the stored AC coupon shunt is used. DC coupons use a
                // fixed 1.0, so the shunt drops out of the scale.
                extShuntResistance = rmu1Status.paramData.acCouponShuntResistance;
                acCoupon = true;
            } else {
                extShuntResistance = 1.0f;
                acCoupon = false;
            }
            // Get the coupon size based on if it's ac or dc
            couponSrcArea = acCoupon ?
                    rmu1Status.paramData.acCouponSize :
                    rmu1Status.paramData.couponSize;
            // Convert the coupon size from square meters to the selected units
            switch (rmu1Status.couponSizeUnitsIndex){
                // The stored size is in square meters, so a meters selection needs no case. For
                // example, 0.0001 m² shows as 1.0 cm² or 100 mm², and since one meter is 39.37008
                // inches, 1 m² shows as about 1550 sq in or 10.76 sq ft.
                case R.id.sqCentimetersButton:
                    couponSrcArea = couponSrcArea * 100.0f * 100.0f;
                    break;
                case R.id.sqMillimetersButton:
                    couponSrcArea = couponSrcArea * 1000.0f * 1000.0f;
                    break;
                case R.id.sqInchesButton:
                    couponSrcArea = couponSrcArea * 39.37008f * 39.37008f;
                    break;
                case R.id.sqFeetButton:
                    couponSrcArea = couponSrcArea * 39.37008f * 39.37008f / 12.0f / 12.0f;
                    break;
            }
            // Some channels do not support external current shunt
            boolean shuntHidden = rmu1Status.paramData.getChannel() != 5
                    || slotNumber != 3;

            // Compose the dialog
            Dialog dialog = new Dialog(getContext());
            // mDialog holds the open dialog until either button dismisses it and clears the field.
            mDialog = dialog;
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.coupon_entry);
            LinearLayoutCompat frame = dialog.findViewById(R.id.couponEntryFrame);
            // The views wired below come from this second inflation, which replaces the dialog
            // content before the dialog is shown.
            View couponEntryRootView = LayoutInflater.from(getContext())
                    .inflate(R.layout.coupon_entry, frame, false);
            AppCompatButton saveCloseButton = couponEntryRootView.findViewById(R.id.saveAndCloseButton);
            AppCompatButton closeButton = couponEntryRootView.findViewById(R.id.closeButton);
            RadioGroup radioGroup = couponEntryRootView.findViewById(R.id.couponRadioGroup);
            AppCompatEditText coupon = couponEntryRootView.findViewById(R.id.editText);
            LinearLayoutCompat extCurrentShuntLayout =
                    couponEntryRootView.findViewById(R.id.extCurrentShuntLayout);
            AppCompatEditText extCurrentShunt = couponEntryRootView.findViewById(R.id.extCurrentShunt);

            // When the save and close button is touched, save the settings and close the window
            saveCloseButton.setOnClickListener(new MeasurementSlotCalculatorClickListener(this, coupon, extCurrentShunt, showingAlert, dialog));

            // When the close button is touched, discard changes if present and close the window
            closeButton.setOnClickListener(view -> {
                // Closing writes nothing to paramData. Only couponSrcArea and extShuntResistance
                // may have changed, and both are rebuilt the next time the dialog opens.
                clearKeyboard();
                dialog.dismiss();
                mDialog = null;
                updateUI();
            });
            
            // Coupon entry box
            coupon.setText(MBP_STRUCTS.decimalFormat.format(couponSrcArea));
            // Runs both when the field gains focus and when it loses focus. Text that does not
            // parse counts as 1. A zero or negative area raises an alert and becomes 1.0. The
            // result is written to couponSrcArea and back into the field, in the unit currently
            // selected.
            coupon.setOnFocusChangeListener((view, hasFocus) -> {
                AppCompatEditText ed = (AppCompatEditText) view;
                float area = 1;
                try {
                    area = Float.parseFloat(ed.getText().toString());
                } catch (NumberFormatException e) {
                    /* Field is null or not a real float */
                }
                if (area <= 0.0f) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle("Invalid Parameter")
                            .setMessage("Area cannot be ≤ 0")
                            .setPositiveButton("Okay",
                                    (dialogInterface, i) -> {
                                        showingAlert.set(false);
                                    })
                            .show();
                    showingAlert.set(true);
                    area = 1.0f;
                }
                couponSrcArea = area;
                ed.setText(MBP_STRUCTS.decimalFormat.format(couponSrcArea));
                if (!hasFocus) {
                    clearKeyboard();
                }
            });
            
            // External current shunt entry box. This is only supported in some channels.
            extCurrentShunt.setOnFocusChangeListener((view, hasFocus) -> {
                // Follows the same pattern as the area field. Unparsable text counts as 1, and
                // values below 0.01 or above 10000 raise an alert and clamp to that bound; for
                // example, 20000 becomes 10000.0.
                AppCompatEditText ed = (AppCompatEditText) view;
                float n = 1;
                try {
                    n = Float.parseFloat(ed.getText().toString());
                } catch (NumberFormatException e) {
                    /* Field is null or not a real float */
                }
                if (n < 0.01f) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle("Invalid Parameter")
                            .setMessage("Shunt cannot be < 0.01")
                            .setPositiveButton("Okay",
                                    (dialogInterface, i) -> {
                                        showingAlert.set(false);
                                    })
                            .show();
                    showingAlert.set(true);
                    n = 0.01f;
                }
                if (n > 10e3) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle("Invalid Parameter")
                            .setMessage("Shunt cannot be > 10000")
                            .setPositiveButton("Okay",
                                    (dialogInterface, i) -> {
                                        showingAlert.set(false);
                                    })
                            .show();
                    showingAlert.set(true);
                    n = 10000.0f;
                }
                extShuntResistance = n;
                ed.setText(MBP_STRUCTS.decimalFormat.format(extShuntResistance));
                if (!hasFocus) {
                    clearKeyboard();
                }
            });
            // Set the visibility of the external shunt settings
            extCurrentShuntLayout.setVisibility(shuntHidden ? View.GONE : View.VISIBLE);
            // The field is filled even when its layout is hidden, so DC slots keep 1.0 and the
            // save divides by that.
            extCurrentShunt.setText(MBP_STRUCTS.decimalFormat.format(extShuntResistance));

            // Checking the radio buttons updates the coupon size and changes the units
            final View root = couponEntryRootView;
            // Converts the displayed area from the unit still recorded in couponSizeUnitsIndex to
            // the newly checked unit, then records the new unit. The record must change after the
            // conversion, or the next switch would convert from the wrong unit. Example: 2.0 cm²
            // switched to millimeters is multiplied by 10 * 10 to give 200.0.
            radioGroup.setOnCheckedChangeListener((radioGroup1, checkedId) -> {
                switch (checkedId) {
                    case R.id.sqMetersButton:
                        switch (rmu1Status.couponSizeUnitsIndex){
                            case R.id.sqCentimetersButton:
                                // Each case into square meters uses the same factors as the save
                                // path.
                                couponSrcArea = couponSrcArea / 100.0f / 100.0f;
                                break;
                            case R.id.sqMillimetersButton:
                                couponSrcArea = couponSrcArea / 1000.0f / 1000.0f;
                                break;
                            case R.id.sqInchesButton:
                                couponSrcArea = couponSrcArea / 39.37008f / 39.37008f;
                                break;
                            case R.id.sqFeetButton:
                                couponSrcArea = couponSrcArea * 12.0f * 12.0f / 39.37008f / 39.37008f;
                                break;
                            // Do not change for same unit.
                        }
                        break;
                    case R.id.sqCentimetersButton:
                        switch (rmu1Status.couponSizeUnitsIndex){
                            case R.id.sqMetersButton:
                                couponSrcArea = couponSrcArea * 100.0f * 100.0f;
                                break;
                            case R.id.sqMillimetersButton:
                                couponSrcArea = couponSrcArea / 10.0f / 10.0f;
                                break;
                            case R.id.sqInchesButton:
                                couponSrcArea = couponSrcArea / 39.37008f / 39.37008f * 100.0f * 100.0f;
                                break;
                            case R.id.sqFeetButton:
                                couponSrcArea = couponSrcArea * 12.0f * 12.0f / 39.37008f / 39.37008f * 100.0f
                                        * 100.0f;
                                break;
                            // Do not change for same unit.
                        }
                        break;
                    case R.id.sqMillimetersButton:
                        switch (rmu1Status.couponSizeUnitsIndex){
                            case R.id.sqMetersButton:
                                couponSrcArea = couponSrcArea * 1000.0f * 1000.0f;
                                break;
                            case R.id.sqCentimetersButton:
                                couponSrcArea = couponSrcArea * 10.0f * 10.0f;
                                break;
                            case R.id.sqInchesButton:
                                couponSrcArea = couponSrcArea / 39.37008f / 39.37008f * 1000.0f * 1000.0f;
                                break;
                            case R.id.sqFeetButton:
                                couponSrcArea = couponSrcArea * 12.0f * 12.0f / 39.37008f / 39.37008f * 1000.0f
                                        * 1000.0f;
                                break;
                            // Do not change for same unit.
                        }
                        break;
                    case R.id.sqInchesButton:
                        switch (rmu1Status.couponSizeUnitsIndex){
                            case R.id.sqMetersButton:
                                couponSrcArea = couponSrcArea * 39.37008f * 39.37008f;
                                break;
                            case R.id.sqCentimetersButton:
                                couponSrcArea = couponSrcArea / 100.0f / 100.0f * 39.37008f * 39.37008f;
                                break;
                            case R.id.sqMillimetersButton:
                                couponSrcArea = couponSrcArea / 1000.0f / 1000.0f * 39.37008f * 39.37008f;
                                break;
                            case R.id.sqFeetButton:
                                // Example: 1.0 sq ft becomes 144.0 sq in.
                                couponSrcArea = couponSrcArea * 12.0f * 12.0f;
                                break;
                            // Do not change for same unit.
                        }
                        break;
                    case R.id.sqFeetButton:
                        switch (rmu1Status.couponSizeUnitsIndex){
                            case R.id.sqMetersButton:
                                couponSrcArea = couponSrcArea * 39.37008f * 39.37008f / 12.0f / 12.0f;
                                break;
                            case R.id.sqCentimetersButton:
                                couponSrcArea = couponSrcArea / 100.0f / 100.0f * 39.37008f * 39.37008f / 12.0f
                                        / 12.0f;
                                break;
                            case R.id.sqMillimetersButton:
                                couponSrcArea = couponSrcArea / 1000.0f / 1000.0f * 39.37008f * 39.37008f / 12.0f
                                        / 12.0f;
                                break;
                            case R.id.sqInchesButton:
                                // Example: 288.0 sq in becomes 2.0 sq ft.
                                couponSrcArea = couponSrcArea / 12.0f / 12.0f;
                                break;
                            // Do not change for same unit.
                        }
                        break;
                }
                // Update the stored value
                rmu1Status.couponSizeUnitsIndex = checkedId;
                radioGroup.check(checkedId);
                // The field shows the converted value. The keyboard is hidden and focus is cleared
                // so that the field's focus listener does not immediately re-read stale text.
                coupon.setText(MBP_STRUCTS.decimalFormat.format(couponSrcArea));
                MBP_STRUCTS.hideKeyboardFrom(getContext(), root);
                coupon.clearFocus();
            });
            // Checking the recorded unit at open matches that same unit. If the listener runs, it
            // therefore leaves the already converted area unchanged.
            radioGroup.check(rmu1Status.couponSizeUnitsIndex);
            dialog.setContentView(couponEntryRootView);
            dialog.setOnShowListener(dialogInterface -> MBP_STRUCTS.hideKeyboardFrom(getContext(), root));
            if (dialog.getWindow() != null) {
                // The window asks for the keyboard to stay visible while the show listener hides
                // it from the root view. The dialog is shown only when it has a window.
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                dialog.show();
            }
        }
        Log.d(TAG, "showing text dialog");
    }

    /**
     * Save button of the coupon dialog, reached through MeasurementSlotCalculatorClickListener.
     */
    void onCouponSaveClicked(AppCompatEditText coupon, AppCompatEditText extCurrentShunt, AtomicBoolean showingAlert, Dialog dialog, View view) {
        // Moving focus to the coupon field and then the shunt field makes the fields gain and lose
        // focus, which runs their listeners. The listeners commit the typed text, with clamping,
        // into couponSrcArea and extShuntResistance, and any rejected value sets showingAlert
        // before the check below.
        coupon.requestFocus();
        extCurrentShunt.requestFocus();
        // Don't save if the coupon is invalid
        if (showingAlert.get()) { return; }
        // Convert the value back to square meters according to the size units
        switch (rmu1Status.couponSizeUnitsIndex){
            // This undoes the conversion made when the dialog opened; square meters need none.
            case R.id.sqCentimetersButton:
                couponSrcArea = couponSrcArea / 100.0f / 100.0f;
                break;
            case R.id.sqMillimetersButton:
                couponSrcArea = couponSrcArea / 1000.0f / 1000.0f;
                break;
            case R.id.sqInchesButton:
                couponSrcArea = couponSrcArea / 39.37008f / 39.37008f;
                break;
            case R.id.sqFeetButton:
                couponSrcArea = couponSrcArea * 12.0f * 12.0f / 39.37008f / 39.37008f;
                break;
        }
        // If the coupon is communicated via AC Coupon, save that parameter
        if (acCoupon) {
            // AC coupons store both the size and the shunt, while DC coupons store only the size.
            // The scale below is 1 / area / shunt. For example, a 0.0001 m² DC coupon gives 1 /
            // 0.0001 / 1 = 10000, and the same coupon with an AC shunt of 10 gives 1000.
            rmu1Status.paramData.acCouponSize = couponSrcArea;
            rmu1Status.paramData.acCouponShuntResistance = extShuntResistance;
        } else {
            rmu1Status.paramData.couponSize = couponSrcArea;
        }
        // Set the slot scale to the inverse of the coupon
        slot.slotScaleFactor = 1.0f / couponSrcArea / extShuntResistance;
        // Close the window
        dialog.dismiss();
        mDialog = null;
        updateUI();
    }

    /**
     * Handles clicks on the buttons and switches of this view.
     * @param v View that was clicked
     */
    @Override
    public void onClick(View v) {
        // Ignores clicks until the Bluetooth service is attached. Each switch passes its checked
        // state to MngFlag for one configFlags bit. Bit 1 belongs to the enable switch, bits 2 and
        // 4 to the low and high limit switches (checked means the limit is active), bit 8 to the
        // digital input switch and bit 16 to the ignore-during-interruption switch. The result is
        // narrowed to a byte.
        if (mBTService == null) return;

        switch (v.getId()) {
            case R.id.calculatorButton:
                calculatorBtnClicked();
                break;
            case R.id.enableMeasurementSwitch:
                slot.configFlags = (byte) MBP_STRUCTS.MngFlag(slot.configFlags,
                        1, ((SwitchCompat) v).isChecked());
                break;
            case R.id.slotLowDisableSwitch:
                slot.configFlags = (byte) MBP_STRUCTS.MngFlag(slot.configFlags,
                        2, ((SwitchCompat)v).isChecked());
                break;
            case R.id.slotHighDisableSwitch:
                slot.configFlags = (byte) MBP_STRUCTS.MngFlag(slot.configFlags,
                        4, ((SwitchCompat)v).isChecked());
                break;
            case R.id.slotReadingUpdateButton:
                // Requests new readings; the value shown still comes from rmu1Status when updateUI
                // next runs.
                mBTService.mMbp.UpdateReadings();
                break;
            case R.id.ignoreDuringInterruptionSwitch:
                slot.configFlags = (byte) MBP_STRUCTS.MngFlag(slot.configFlags,
                        16, ((SwitchCompat) v).isChecked());
                break;
            case R.id.digitalInSwitch:
                slot.configFlags = (byte) MBP_STRUCTS.MngFlag(slot.configFlags,
                        8, ((SwitchCompat)v).isChecked());
                break;
            default:
                Log.w(TAG, "Unknown item selected!");
                break;
        }
        // Redraws after every click, including an opened calculator, so each switch and enabled
        // state matches the flags again.
        updateUI();
    }

    /**
     * Updates the data presented to the user with the attached RMU parameters
     */
    @SuppressLint("ResourceType")
    @Override
    public void updateUI() {
        // The title is set before the service check, so it appears even before connection; nothing
        // else is drawn until mBTService exists.
        setTitle("Measurement Options");
        if (mBTService == null) return;

        // Look up the slot being edited on first use
        if (slot == null) {
            // The slot reference is taken once and then reused, so edits through it go straight
            // into the table it came from; sub-RMU data uses row 0.
            if (rmu1Status.isSubRmuSelected()) {
                slot = rmu1Status.paramXlData.slot[0][slotNumber];
            } else {
                slot = rmu1Status.paramData.slot[slotNumber];
            }
        }

        // These are the same bits that onClick writes, read back to drive every view below.
        boolean loLimitFlag = MBP_STRUCTS.IsFlagSet(slot.configFlags,
                2);
        boolean hiLimitFlag = MBP_STRUCTS.IsFlagSet(slot.configFlags,
                4);
        boolean enableFlag = MBP_STRUCTS.IsFlagSet(slot.configFlags,
                1);
        boolean ignoreFlag = MBP_STRUCTS.IsFlagSet(slot.configFlags,
                16);
        // The connection state gates only the reading row, the refresh button, the representative
        // label and the yellow limit marking.
        boolean btConnected = mBTService.isConnected();

        // Prevent keyboard focus from being acquired by the user
        highLimits.setFocusable(false);
        // Focus stays off while the texts are replaced and is turned back on near the end of this
        // method.
        lowLimits.setFocusable(false);
        scaling.setFocusable(false);
        offset.setFocusable(false);

        // Set heading
        String headingText = rmu1Status.isSubRmuSelected() ?
                MBP_STRUCTS.INT1_MEASUREMENT_DESCRIPTION(rmu1Status.paramXlData.getChannel(),
                        slotNumber) :
                MBP_STRUCTS.MEASUREMENT_DESCRIPTION(rmu1Status.paramData.getChannel(), slotNumber);
        // if the RMU should convert the reading to 4-20mA, report that to the user and hide the
        // range spinner.
        if (MBP_STRUCTS.IsFlagSet(rmu1Status.paramData.systemFlags, 8192) &&
                rmu1Status.selectedRmu == 0) {
            // This applies only when RMU 0 is selected and system flag 8192 is set. Otherwise the
            // range spinner and its label are shown again.
            headingText = MBP_STRUCTS.FOURTOTWENTY_MEASUREMENT_DESCRIPTION(slotNumber);
            rangeSpinner.setVisibility(View.GONE);
            rangeLabel.setVisibility(View.GONE);
        } else {
            rangeSpinner.setVisibility(View.VISIBLE);
            rangeLabel.setVisibility(View.VISIBLE);
        }
        heading.setText(headingText);

        // Digital input
        digitalInput.setChecked(MBP_STRUCTS.IsFlagSet(slot.configFlags,
                8));

        // Low limit
        lowLimits.setText(loLimitFlag ? MBP_STRUCTS.decimalFormat.format(slot.lowLimit) : "-\u221E");
        // An inactive low limit shows minus infinity instead of its stored value, and an inactive
        // high limit further down shows infinity. Both limits and the reading share the same unit
        // text.
        lowLimitUnit.setText(rmu1Status.isSubRmuSelected() ?
                MBP_STRUCTS.INT1_MEASUREMENT_DESCRIPTION_UNIT(rmu1Status.paramXlData.getChannel(),
                        slotNumber) :
                MBP_STRUCTS.MEASUREMENT_DESCRIPTION_UNIT(rmu1Status.paramData.getChannel(),
                        slotNumber));
        lowLimitDisable.setChecked(loLimitFlag);

        // Reading update
        String readStr = getLimitDescription(slotNumber);
        // An empty status means the reading is live, so it is shown and coloured against whichever
        // limits are active. With low 5 and high 10, 12 is red and 7 is green. With low 10 and
        // high 5, the red band lies between them, so 7 is red and 12 is green. A reading equal to
        // a limit counts as in range.
        if (readStr.isEmpty()){
            float rval;
            if (rmu1Status.isSubRmuSelected()) {
                rval = rmu1Status.subRmuSlotReadings[0][slotNumber];
            } else {
                rval = rmu1Status.slotReadings[slotNumber];
            }
            readStr = MBP_STRUCTS.decimalFormat.format(rval);
            readingValue.setText(readStr);
            if (loLimitFlag && hiLimitFlag) {
                if (slot.lowLimit > slot.highLimit) {
                    // ____________ (hiLimit)
                    //  Out of range
                    // ____________ (loLimit)
                    if (rval > slot.highLimit && rval < slot.lowLimit) {
                        // Out of range, bad
                        readingValue.setTextAppearance(getContext(), R.style.bgRed);
                    } else {
                        // In Range, OK
                        readingValue.setTextAppearance(getContext(), R.style.bgGreen);
                    }
                } else {
                    // ____________ (loLimit)
                    //  IN RANGE
                    // ____________ (hiLimit)
                    if (rval > slot.highLimit || rval < slot.lowLimit) {
                        // Out of range, bad
                        readingValue.setTextAppearance(getContext(), R.style.bgRed);
                    } else {
                        // In Range, OK
                        readingValue.setTextAppearance(getContext(), R.style.bgGreen);
                    }
                }
            } else if (loLimitFlag) {   // only loLimit
                if (rval < slot.lowLimit) {
                    readingValue.setTextAppearance(getContext(), R.style.bgRed);
                } else {
                    readingValue.setTextAppearance(getContext(), R.style.bgGreen);
                }
            } else if (hiLimitFlag) {    // only hiLimit
                if (rval > slot.highLimit) {
                    readingValue.setTextAppearance(getContext(), R.style.bgRed);
                } else {
                    readingValue.setTextAppearance(getContext(), R.style.bgGreen);
                }
            } else {    // Nothing Set
                readingValue.setTextAppearance(getContext(), R.style.bgNone);
            }
        }  else {
            // A non-empty status replaces the reading: a formatted zero for a disabled slot, or
            // OVER+ or OVER- for an over-range input.
            readingValue.setText(readStr);
            // A disabled slot shows zero without highlighting; over-range readings are shown in red.
            if (!readStr.equals(MBP_STRUCTS.decimalFormat.format(0.0f))){
               readingValue.setTextAppearance(getContext(), R.style.bgRed);
            }
        }
        readingUnit.setText(rmu1Status.isSubRmuSelected() ?
                MBP_STRUCTS.INT1_MEASUREMENT_DESCRIPTION_UNIT(rmu1Status.paramXlData.getChannel(),
                        slotNumber) :
                MBP_STRUCTS.MEASUREMENT_DESCRIPTION_UNIT(rmu1Status.paramData.getChannel(),
                        slotNumber));

        // High limit
        highLimits.setText(hiLimitFlag ? MBP_STRUCTS.decimalFormat.format(slot.highLimit) : "\u221E");
        highLimitUnit.setText(rmu1Status.isSubRmuSelected() ?
                MBP_STRUCTS.INT1_MEASUREMENT_DESCRIPTION_UNIT(rmu1Status.paramXlData.getChannel(),
                        slotNumber) :
                MBP_STRUCTS.MEASUREMENT_DESCRIPTION_UNIT(rmu1Status.paramData.getChannel(),
                        slotNumber));
        highLimitDisable.setChecked(hiLimitFlag);

        // Scale
        offset.setText(MBP_STRUCTS.decimalFormat.format(slot.slotOffsetFactor));
        // Scale and offset are shown as stored, including values written by the calculators.
        scaling.setText(MBP_STRUCTS.decimalFormat.format(slot.slotScaleFactor));
        // Set the calculator button text (1 = coupon, 3 = 4-20mA, 0 = none, otherwise shunt)
        String calc_text;
        // CALCULATOR_TYPE is looked up with the main RMU channel in all three calls. The button is
        // hidden for type 0 and whenever a sub-RMU is selected.
        if (MBP_STRUCTS.CALCULATOR_TYPE(rmu1Status.paramData.getChannel(), slotNumber) ==
                1) {
            calc_text = "Coupon Calculator";
        } else if (MBP_STRUCTS.CALCULATOR_TYPE(rmu1Status.paramData.getChannel(), slotNumber) ==
                3) {
            calc_text = "4-20mA Calculator";
        } else {
            calc_text = "Shunt Calculator";
        }
        calculatorBtn.setText(calc_text);
        calculatorBtn.setVisibility(
                MBP_STRUCTS.CALCULATOR_TYPE(rmu1Status.paramData.getChannel(), slotNumber) !=
                        0 && !rmu1Status.isSubRmuSelected() ?
                        View.VISIBLE :
                        View.GONE);

        // Range spinner
        boolean multirange;
        if (rmu1Status.isSubRmuSelected()) {
            multirange = MBP_STRUCTS.INT1_MEASUREMENT_DESCRIPTION_MULTIRANGE(
                    rmu1Status.paramXlData.getChannel(), slotNumber);
        } else {
            multirange = MBP_STRUCTS.MEASUREMENT_DESCRIPTION_MULTIRANGE(
                    rmu1Status.paramData.getChannel(), slotNumber);
        }
        // Multi-range slots show the stored range, used directly as the spinner position;
        // single-range slots always show position 0.
        if (multirange) {
            Integer selection = rmu1Status.isSubRmuSelected() ?
                    (int) rmu1Status.paramXlData.analogType[0][rmu1Status.paramXlData.getChannel()].getRange(slotNumber) :
                    (int) rmu1Status.paramData.analogType[rmu1Status.paramData.getChannel()].getRange(slotNumber);
            Log.d(TAG, "selection = " + selection.toString());
            rangeSpinner.setSelection(selection);
        } else {
            rangeSpinner.setSelection(0);
        }

        // The enable switch follows bit 1, and most enabled states below depend on it.
        enableMeasurement.setChecked(enableFlag);

        // Digital in
        if (!rmu1Status.isSubRmuSelected()){
            // Digital input is offered only on the main RMU and is greyed out while the slot is
            // off.
            digitalInput.setVisibility(View.VISIBLE);
            digitalInputLabel.setVisibility(View.VISIBLE);
            digitalInput.setEnabled(enableFlag);
            digitalInputLabel.setEnabled(enableFlag);
        } else {
            digitalInput.setVisibility(View.GONE);
            digitalInputLabel.setVisibility(View.GONE);
        }
        ignoreInterruptionSwitch.setChecked(ignoreFlag);

        // Enable/disable the edit views if disabled by setting the Flags
        limitsLabel.setEnabled(enableFlag);

        // A limit edit field needs both the slot and its own limit to be active. Its label, unit
        // and limit switch depend only on the slot.
        lowLimits.setEnabled(enableFlag && loLimitFlag);
        lowLimitLabel.setEnabled(enableFlag);
        lowLimitUnit.setEnabled(enableFlag);
        lowLimitDisable.setEnabled(enableFlag);

        // The reading row and the refresh button need a connection as well as an enabled slot. The
        // icon swaps to a grey drawable when they are disabled.
        readingValue.setEnabled(btConnected && enableFlag);
        readingUnit.setEnabled(btConnected && enableFlag);
        readingLabel.setEnabled(btConnected && enableFlag);
        boolean update_enable = btConnected && enableFlag;
        updateBtn.setEnabled(update_enable);
        updateBtn.setImageDrawable(update_enable ?
                getResources().getDrawable(R.drawable.refresh_24dp_black) :
                getResources().getDrawable(R.drawable.refresh_24dp_gray));

        highLimits.setEnabled(enableFlag && hiLimitFlag);
        highLimitLabel.setEnabled(enableFlag);
        highLimitUnit.setEnabled(enableFlag);
        highLimitDisable.setEnabled(enableFlag);

        // The scaling fields also stay disabled for the channel and slot ranges excluded just
        // below.
        scalingAndOffsetLabel.setEnabled(enableFlag);
        // Slots 4 and up of channel 7 are not allowed scaling / offset factors
        boolean disableSlotScaling = (rmu1Status.paramData.getChannel() ==
                7 && !rmu1Status.isSubRmuSelected() && slotNumber >= 4);
        scaling.setEnabled(enableFlag && !disableSlotScaling);
        scalingLabel.setEnabled(enableFlag && !disableSlotScaling);
        offset.setEnabled(enableFlag && !disableSlotScaling);
        offsetLabel.setEnabled(enableFlag && !disableSlotScaling);
        // Allow keyboard focus again
        highLimits.setFocusable(true);
        highLimits.setFocusableInTouchMode(true);
        lowLimits.setFocusable(true);
        lowLimits.setFocusableInTouchMode(true);
        scaling.setFocusable(true);
        scaling.setFocusableInTouchMode(true);
        offset.setFocusable(true);
        offset.setFocusableInTouchMode(true);
        // Every calculator type is greyed while the slot is off, though the button's visibility
        // was set earlier.
        calculatorBtn.setEnabled(enableFlag);

        rangeLabel.setEnabled(enableFlag);
        // The range spinner is greyed with the slot; its visibility was already set by the 4-20 mA
        // check.
        rangeSpinner.setEnabled(enableFlag);

        // Contact your representative
        cortalkRepLabel.setEnabled(btConnected);
        cortalkRepLabel.setVisibility(View.GONE);

        // Set the background colors.

        // Default to no red/green low/high driven colors
        lowLimits.setTextAppearance(getContext(), R.style.bgNone);
        // Both limit fields are reset to no colour first, so a yellow marking from an earlier
        // redraw does not linger.
        highLimits.setTextAppearance(getContext(), R.style.bgNone);

        // If the slot is disabled, leave all views disabled
        if (!enableFlag) {
            // A disabled slot returns here, after the defaults above, so no per-limit greying or
            // yellow marking is applied.
            return;
        }

        // If just the low limit is disabled, disable those views.
        if (!loLimitFlag) {
            // The low limit views are already partly greyed above; this also greys the label and
            // unit when only the limit is off.
            lowLimits.setEnabled(false);
            lowLimitLabel.setEnabled(false);
            lowLimitUnit.setEnabled(false);
        }

        // If just the high limit is disabled, disable those views.
        if (!hiLimitFlag) {
            highLimits.setEnabled(false);
            highLimitLabel.setEnabled(false);
            highLimitUnit.setEnabled(false);
        }

        // If you are connected and both limits are enabled, indicate a normal limit condition by
        // changing the background color
        if (btConnected && hiLimitFlag && loLimitFlag) {
            // When both limits are active and the high limit is below the low limit, the readings
            // between them are shown in red. Both fields turn yellow to mark this case, for
            // example with low 10 and high 5.
            if (slot.highLimit < slot.lowLimit) { // Has normal limit condition
                lowLimits.setTextAppearance(getContext(), R.style.bgYellow);
                highLimits.setTextAppearance(getContext(), R.style.bgYellow);
            }
        }
    }

}
