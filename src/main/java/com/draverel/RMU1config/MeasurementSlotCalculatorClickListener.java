/*
 * Forwards a click on a measurement slot's calculator dialog to
 * MeasurementSlot.onCouponSaveClicked. It holds the coupon and external current shunt fields, the
 * shared showing-alert flag and the dialog, so the slot gets all of them together with the clicked
 * view.
 */
package com.draverel.RMU1config;

import android.app.Dialog;
import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;

import java.util.concurrent.atomic.AtomicBoolean;

public final class MeasurementSlotCalculatorClickListener implements View.OnClickListener {

    public final MeasurementSlot slot;
    public final AppCompatEditText coupon;
    public final AppCompatEditText extCurrentShunt;
    public final AtomicBoolean showingAlert;
    public final Dialog dialog;

    public MeasurementSlotCalculatorClickListener(MeasurementSlot slot, AppCompatEditText coupon, AppCompatEditText extCurrentShunt, AtomicBoolean showingAlert, Dialog dialog) {
        this.slot = slot;
        this.coupon = coupon;
        this.extCurrentShunt = extCurrentShunt;
        this.showingAlert = showingAlert;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        // Every click hands the same stored references to the slot, so the flag and dialog are
        // shared by all clicks on this listener.
        slot.onCouponSaveClicked(coupon, extCurrentShunt, showingAlert, dialog, view);
    }

}
