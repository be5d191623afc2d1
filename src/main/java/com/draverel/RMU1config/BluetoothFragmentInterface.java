/*
 * Contract for fragments that receive Bluetooth service and protocol broadcasts, learn when the
 * service is bound, and redraw through updateUI.
 */
package com.draverel.RMU1config;

import android.content.Context;
import android.content.Intent;

@SuppressWarnings("EmptyMethod")
interface BluetoothFragmentInterface
{
    String getTAG();
    void mGattUpdateReceiver(final Context context, Intent intent);
    void mMbpUpdateReceiver(final Context context, Intent intent);
    void onBtServiceConnected(BTService btService);
    void updateUI();
}
