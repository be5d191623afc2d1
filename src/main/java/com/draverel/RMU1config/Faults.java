/*
 * Shows the fault list of the RMU1 and, when enabled, of the INT1, and clears either one after
 * confirmation. A clear button opens the yes/no dialog with a title from getDialogTitle.
 * onSelected matches the returned title to decide which clear to send through mBTService.mMbp, and
 * shows the busy screen. mMbpUpdateReceiver stops the busy screen when a new-values broadcast
 * carries the faults-cleared message.
 */
package com.draverel.RMU1config;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;

public class Faults extends ViewContainer
        implements YesNoScreen.YesNoScreenDialogFragment.YesNoScreenListener {
    private static final String TAG = Faults.class.getSimpleName();

    private AppCompatTextView currentFaultsTextLabel;
    private AppCompatButton clearFaultsBtn;
    private AppCompatTextView subRmuCurrentFaultsTextLabel;
    private AppCompatButton subRmuClearFaultsBtn;
    private LinearLayoutCompat subRmuFaultPanel;

    public Faults() {
        Log.d(TAG, "New Faults View");
    }

    public static Faults newInstance() {
        return new Faults();
    }

    @Override
    public final String getTAG() {
        return TAG;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mRootView = inflater.inflate(R.layout.faults_view, container, false);

        clearFaultsBtn = mRootView.findViewById(R.id.clearFaultsBtn);
        currentFaultsTextLabel = mRootView.findViewById(R.id.currentFaultsValue);
        subRmuClearFaultsBtn = mRootView.findViewById(R.id.subRmuClearFaultsBtn);
        subRmuCurrentFaultsTextLabel = mRootView.findViewById(R.id.subRmuCurrentFaultsValue);
        subRmuFaultPanel = mRootView.findViewById(R.id.subRmuFaultPanel);

        addClickListeners(mRootView, R.id.faults_view);
        return mRootView;
    }

    @Override
    public void mMbpUpdateReceiver(Context context, Intent intent) {
        // Reacts only to the new-values action carrying the faults-cleared message; every other
        // broadcast is ignored.
        String action = intent.getAction();
        if (action == null) {
            return;
        }
        if (action.equals("com.draverel.mbp.ACTION_MBP_NEW_VALUES")) { // Value update
            String message = intent.getStringExtra("com.draverel.EXTRA_MESSAGE");
            if (message != null) {
                if (message.equals("com.draverel.mbp.MBP_FAULTS_CLEARED")) {
                    BusyScreen.stop();
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (mBTService == null) {
            return;
        }
        // Compares view references rather than ids, so only the two stored buttons start a dialog.
        if (v == clearFaultsBtn) {
            yesNoScreen.start(getDialogTitle(0), "Are you sure you want to clear faults from the RMU1?");
        } else if (v == subRmuClearFaultsBtn) {
            yesNoScreen.start(getDialogTitle(1), "Are you sure you want to clear faults from the INT1?");
        }
    }

    @Override
    public void updateUI() {
        StringBuilder faultText;

        setTitle(R.string.title_faults);

        if (mBTService == null) {
            return;
        }

        // Each set bit t of the 32-bit fault word adds FAULT_STRINGS[t] as a tab-indented line, so
        // faults = 0b101 lists entries 0 and 2. Bit 31 is tested through 1 << 31, the sign bit,
        // which still works.
        faultText = new StringBuilder("No Faults");
        if (rmu1Status.faults != 0) {
            faultText = new StringBuilder();
            for (int t = 0; t < 32; t++) {
                if ((rmu1Status.faults & (1 << t)) != 0) {
                    faultText.append("\t").append(MBP_STRUCTS.FAULT_STRINGS[t]).append("\n");
                }
            }
        }
        currentFaultsTextLabel.setText(faultText.toString());

        // The INT1 panel shows its own list when INT1 is detected and sub-units are shown, and a
        // not-detected note when only showSubRmus is set. Otherwise the panel is hidden.
        if (rmu1Status.subRmuDetected[0] && rmu1Status.showSubRmus) {
            faultText = new StringBuilder("No Faults");
            if (rmu1Status.subRmuFaults[0] != 0) {
                faultText = new StringBuilder();
                for (int t = 0; t < 32; t++) {
                    if ((rmu1Status.subRmuFaults[0] & (1 << t)) != 0) {
                        faultText.append("\t").append(MBP_STRUCTS.FAULT_STRINGS[t]).append("\n");
                    }
                }
            }
        } else if (rmu1Status.showSubRmus) {
            faultText = new StringBuilder("No INT1 Detected");
        } else {
            subRmuFaultPanel.setVisibility(View.GONE);
        }

        subRmuCurrentFaultsTextLabel.setText(faultText.toString());

        // Passes the connection state to enableControls only after both lists are drawn.
        enableControls(mBTService.isConnected());
    }

    @Override
    public void onSelected(boolean isOK, String title) {
        if (isOK) {
            // The dialog title is the only link between a button and its confirmation, so the
            // titles here and in onClick must both come from getDialogTitle.
            if (getDialogTitle(0).equals(title)) {
                mBTService.mMbp.ClearFaults();
                BusyScreen.update("Clearing RMU1 Fault Data", 5);
            } else if (getDialogTitle(1).equals(title)) {
                BusyScreen.update("Clearing INT1 Fault Data", 5);
                mBTService.mMbp.ClearSubRmuFaults();
            }
        }
    }

    /**
     * default sits above case 0, so any id other than 1 gives the RMU1 title.
     */
    public String getDialogTitle(int dialogId) {
        switch (dialogId) {
            default:
            case 0:
                return "Clear RMU1 Faults";
            case 1:
                return "Clear INT1 Faults";
        }
    }
}
