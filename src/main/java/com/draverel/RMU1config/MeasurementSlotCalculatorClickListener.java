package com.draverel.RMU1config;

import android.app.Dialog;
import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Forwards a click to MeasurementSlot's calculator handler with the fields, flag and dialog
 * captured when the listener was built.
 */
public final class MeasurementSlotCalculatorClickListener implements View.OnClickListener {

    public final MeasurementSlot slot;
    public final AppCompatEditText text;
    public final AppCompatEditText otherText;
    public final AtomicBoolean flag;
    public final Dialog dialog;

    public MeasurementSlotCalculatorClickListener(MeasurementSlot slot, AppCompatEditText text, AppCompatEditText otherText, AtomicBoolean flag, Dialog dialog) {
        this.slot = slot;
        this.text = text;
        this.otherText = otherText;
        this.flag = flag;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        // The clicked view is passed last, after the captured arguments.
        slot._lambda$calculatorBtnClicked$0$MeasurementSlot(text, otherText, flag, dialog, view);
    }

}
