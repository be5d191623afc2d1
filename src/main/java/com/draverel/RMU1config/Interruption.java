/*
 * Offers two buttons that set the unit's bond state on or off through
 * mBTService.mMbp.SetBondState, showing the busy screen first. updateUI enables the controls only
 * while the service is connected and a sub-unit is detected.
 */
package com.draverel.RMU1config;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class Interruption extends ViewContainer {
    private static final String TAG = Interruption.class.getSimpleName();

    public Interruption() {
        Log.d(TAG, "New Interruption View");
    }

    public static Interruption newInstance() {
        return new Interruption();
    }

    @Override
    public final String getTAG() {
        return TAG;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mRootView = inflater.inflate(R.layout.interruption_view, container, false);
        addClickListeners(mRootView, R.id.interruption_view);
        return mRootView;
    }

    @Override
    public void onClick(View v) {

        // Clicks before the service is bound do nothing.
        if (mBTService == null) {
            return;
        }

        // Clicks on views other than the two bond buttons fall through without action.
        switch (v.getId()) {
            case R.id.bondOnBtn:
                BusyScreen.update("Setting Bond State On", 2);
                mBTService.mMbp.SetBondState(true);
                break;
            case R.id.bondOffBtn:
                BusyScreen.update("Setting Bond State Off", 2);
                mBTService.mMbp.SetBondState(false);
                break;
        }
    }

    @Override
    public void updateUI() {
        setTitle(R.string.title_interruption);

        if (mBTService == null) {
            return;
        }

        // Controls are enabled only when both the connection and sub-unit detection hold.
        enableControls(mBTService.isConnected() && rmu1Status.isSubRmuDetected());
    }
}
