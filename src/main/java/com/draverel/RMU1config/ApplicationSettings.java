/*
 * Shows the app preferences held in rmu1Status as switches and writes each toggle back.
 * onCreateView inflates the layout and binds the switches. onClick copies the clicked switch into
 * rmu1Status, broadcasts the save action and calls updateUI. updateUI then sets every switch from
 * rmu1Status. Neither method touches the preferences while mBTService is null.
 */
package com.draverel.RMU1config;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SwitchCompat;

/**
 * Screen for the app preferences that NavMenu.load and NavMenu.save keep: showing the sub-RMUs,
 * the firmware update prompts and setting the RMU1 location from the phone GPS.
 */
public class ApplicationSettings extends ViewContainer {

    private static final String TAG = "ApplicationSettings";

    /**
     * Bound once in onCreateView; onClick reads these switches and updateUI writes them, so both
     * expect the view to exist.
     */
    private SwitchCompat showSubRmusSwitch;
    private SwitchCompat promptRmu1FwUpdatesSwitch;
    private SwitchCompat promptInt1FwUpdatesSwitch;
    private SwitchCompat promptRmu1PgmFwUpdatesSwitch;
    private SwitchCompat promptRmu123PgmFwUpdatesSwitch;
    private SwitchCompat autoSetLocationSwitch;

    public ApplicationSettings() {
        Log.d(TAG, "New Application Settings View");
    }

    @Override
    public final String getTAG() {
        return TAG;
    }

    public static ApplicationSettings newInstance() {
        return new ApplicationSettings();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because a fragment returns its view for the host to attach rather
        // than adding it to container itself.
        mRootView = inflater.inflate(R.layout.application_settings_view, container, false);

        showSubRmusSwitch = mRootView.findViewById(R.id.showSubRmusSwitch);
        promptRmu1FwUpdatesSwitch = mRootView.findViewById(R.id.promptRmu1FwUpdatesSwitch);
        promptInt1FwUpdatesSwitch = mRootView.findViewById(R.id.promptInt1FwUpdatesSwitch);
        promptRmu1PgmFwUpdatesSwitch = mRootView.findViewById(R.id.promptRmu1PgmFwUpdatesSwitch);
        promptRmu123PgmFwUpdatesSwitch = mRootView.findViewById(R.id.promptRmu123PgmFwUpdatesSwitch);
        autoSetLocationSwitch = mRootView.findViewById(R.id.autoSetLocationSwitch);

        addClickListeners(mRootView, R.id.application_settings_view);

        return mRootView;
    }

    @Override
    public void onClick(View v) {

        // The preferences are loaded when the service binds, so nothing is changed before that.
        if (mBTService == null)
            return;

        // A view id not listed here changes nothing, but still falls through to the save broadcast
        // and the refresh below.
        switch (v.getId()) {
            case R.id.showSubRmusSwitch:
                rmu1Status.showSubRmus = showSubRmusSwitch.isChecked();
                // With the sub-RMUs hidden their selector is gone too, so the main RMU is shown.
                if (!rmu1Status.showSubRmus)
                    rmu1Status.selectedRmu = 0;
                break;
            case R.id.promptRmu1FwUpdatesSwitch:
                rmu1Status.promptRmu1FwUpdates = promptRmu1FwUpdatesSwitch.isChecked();
                break;
            case R.id.promptInt1FwUpdatesSwitch:
                rmu1Status.promptInt1FwUpdates = promptInt1FwUpdatesSwitch.isChecked();
                break;
            case R.id.promptRmu1PgmFwUpdatesSwitch:
                rmu1Status.promptRmu1PgmFwUpdates = promptRmu1PgmFwUpdatesSwitch.isChecked();
                break;
            case R.id.promptRmu123PgmFwUpdatesSwitch:
                rmu1Status.promptRmu123PgmFwUpdates = promptRmu123PgmFwUpdatesSwitch.isChecked();
                break;
            case R.id.autoSetLocationSwitch:
                rmu1Status.autoSetLocation = autoSetLocationSwitch.isChecked();
                break;
        }

        // NavMenu stores the preferences when it receives this broadcast.
        MBP_STRUCTS.SendBroadcast(getContext(), "com.draverel.mbp.ACTION_MBP_SAVE");
        // Re-reads every switch from rmu1Status, so the screen shows what was stored, including
        // any state the clicked case also changed.
        updateUI();
    }

    @Override
    public void updateUI() {
        // The title is set before the mBTService check, so it appears even before the service
        // binds.
        setTitle(R.string.title_application_settings);

        if (mBTService == null)
            return;

        // The switches are only set after the service binds; before that they keep whatever state
        // the layout gives them.
        showSubRmusSwitch.setChecked(rmu1Status.showSubRmus);
        promptRmu1FwUpdatesSwitch.setChecked(rmu1Status.promptRmu1FwUpdates);
        promptInt1FwUpdatesSwitch.setChecked(rmu1Status.promptInt1FwUpdates);
        promptRmu1PgmFwUpdatesSwitch.setChecked(rmu1Status.promptRmu1PgmFwUpdates);
        promptRmu123PgmFwUpdatesSwitch.setChecked(rmu1Status.promptRmu123PgmFwUpdates);
        autoSetLocationSwitch.setChecked(rmu1Status.autoSetLocation);
    }
}
