/*
 * Shows the top-level configuration menu: three action buttons (read from the unit, write to it,
 * reset to defaults), a status label, and seven navigation rows that open sub-pages. The inner
 * adapter rebuilds its rows from the shared rmu1Status object, and the action buttons start reads
 * and writes through mBTService.mMbp. Broadcasts from that service stop the busy screen, follow a
 * write with a further request, or re-read after a reboot, and every handled broadcast ends in
 * updateUI. Each navigation row turns yellow when the edited parameters differ from the copy last
 * read, so pending changes are visible before writing.
 */
package com.draverel.RMU1config;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import static com.draverel.RMU1config.MBP_STRUCTS.IsFlagSet;
import static com.draverel.RMU1config.MBP_STRUCTS.MngFlag;
import static com.draverel.RMU1config.MBP_STRUCTS.rmu1Status;

/**
 * A fragment representing the first-level Configuration Menu.
 */
public class ConfigurationTableView extends TableViewContainer
{
    private static final String TAG = "ConfigurationTableView";

    public ConfigurationTableView() {
        Log.d(TAG, "New Configuration View");
    }

    /**
     * Factory method to create a new instance of this fragment.
     *
     * @return A new instance of fragment ConfigurationTableView.
     */
    public static ConfigurationTableView newInstance() {
        // A new fragment has no adapter until onActivityCreated runs with a context.
        return new ConfigurationTableView();
    }

    @Override
    public final String getTAG() { return TAG; }

    @Override
    public void onResume() {
        super.onResume();
        // Reattaches the adapter when the fragment comes back to the foreground; the adapter was
        // created in onActivityCreated, which runs earlier in the lifecycle.
        setListAdapter(mAdapter);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without a context the adapter cannot get a LayoutInflater, so mAdapter stays null and
        // updateUI skips the data refresh.
        if (getContext() == null)
            return;

        mAdapter = new ConfigurationCustomAdapter(getContext());
        setListAdapter(mAdapter);
        getListView().setOnItemClickListener(this);
    }

    @Override
    public void mMbpUpdateReceiver(Context context, Intent intent) {
        // Reacts to service broadcasts; a null action is ignored without refreshing, but any other
        // action, even an unrecognised one, reaches updateUI at the end.
        final String action = intent.getAction();
        if (action == null)
            return;

        if (action.equals("com.draverel.mbp.ACTION_MBP_NEW_VALUES")) {
            String message = intent.getStringExtra("com.draverel.EXTRA_MESSAGE");
            if (message != null) {
                switch (message) {
                    case "com.draverel.mbp.MBP_READ_PARAMS":
                        // A finished read ends the busy screen that the read button or the initial
                        // connection started.
                        BusyScreen.stop();
                        break;
                    case "com.draverel.mbp.MBP_WRITE_PARAMS":
                        // After a write the busy screen keeps running; this request goes out next,
                        // and the screen is left for a later broadcast to stop.
                        mBTService.mMbp.SendWaitGenericTask((byte) 10);
                        break;
                    case "com.draverel.mbp.MBP_INITIAL_READ":
                        BusyScreen.stop();
                        break;
                    case "com.draverel.mbp.MBP_REBOOTED":
                        // Device restarted, read its values again
                        mBTService.mMbp.InitialReadTask();
                        break;
                    default:
                        break;
                }
            }
        }
        // Refreshes the title and rows so the label and yellow highlights reflect the values just
        // read or written.
        updateUI();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (getActivity() == null)
            return;

        // Positions 0 to 3 are the three buttons and the status label, so navigation rows start at
        // 4; position 10, for example, is the seventh entry "Save/Load Configuration" and opens
        // ConfigurationView. These numbers must follow the order of addItem calls in updateData.
        switch (position) {
            case 4:
                ((NavMenu) getActivity()).loadFragment(MeasurementsTableView.newInstance(), true, true);
                break;
            case 5:
                ((NavMenu) getActivity()).loadFragment(InterruptionSettings.newInstance(), true, true);
                break;
            case 6:
                ((NavMenu) getActivity()).loadFragment(ReadingsInterval.newInstance(), true, true);
                break;
            case 7:
                ((NavMenu) getActivity()).loadFragment(Options.newInstance(), true, true);
                break;
            case 8:
                ((NavMenu) getActivity()).loadFragment(Location.newInstance(), true, true);
                break;
            case 9:
                ((NavMenu) getActivity()).loadFragment(Depolarization.newInstance(), true, true);
                break;
            case 10:
                ((NavMenu) getActivity()).loadFragment(ConfigurationView.newInstance(), true, true);
                break;
            default:
                break;
        }
    }

    @Override
    public void updateUI() {
        // The title is set on every call, but rows are rebuilt only once the adapter exists and
        // the service is bound, because the adapter reads connection state through mBTService.
        setTitle(R.string.title_configuration);
        if (mAdapter != null && mBTService != null)
            mAdapter.updateData();
    }

    /**
     * Created in onActivityCreated; null before that or when no context was available.
     */
    private ConfigurationCustomAdapter mAdapter;

    private class ConfigurationCustomAdapter extends CustomListAdapter
    {
        /**
         * Indices 0 to 2 label the action buttons and 3 to 9 the navigation rows; updateData
         * places them around the status label.
         */
        private final String[] configTitles = new String[]{
                "Read from RMU1",
                "Write to RMU1",
                "Reset to Defaults",
                "Measurements",
                "Interruption Settings",
                "Readings Interval",
                "Options",
                "Location",
                "Depolarization",
                "Save/Load Configuration"
        };

        private final LayoutInflater mInflater;

        ConfigurationCustomAdapter(Context context) {
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Fills the rows at construction so the list is populated before the first broadcast
            // arrives.
            updateData();
        }

        /**
         * Runs when the write button is pressed, and asks for confirmation only once, when
         * automatic location is enabled, the location page has not been visited, and latitude and
         * longitude still equal the values read from the unit. In every other case the write
         * starts at once.
         */
        private void CheckLocationUpdated(){
            if(rmu1Status.originalParamData != null){
                if(rmu1Status.autoSetLocation && !rmu1Status.visitedLocationPage && rmu1Status.originalParamData.latitude == rmu1Status.paramData.latitude && rmu1Status.originalParamData.longitude == rmu1Status.paramData.longitude){
                    // The flag is set before the dialog is shown, so a second press of the write
                    // button skips the question and writes straight away. It is also set when the
                    // early return below fires, in which case no dialog appears.
                    rmu1Status.visitedLocationPage = true;
                    String message = "The RMU1 location has not yet been updated.";
                    if(!rmu1Status.hasGpsPosition())
                        message += "\n\nThis device does not appear to have a GPS or has a very weak GPS signal. ";
                    else
                        message += "\n\nThe GPS signal is weak.";
                    message += "\n\nWould you like to continue writing or first update the location manually?";

                    if(getContext() == null || getActivity() == null)
                        return;

                    // "Write Config" writes the unchanged location anyway; "Update Location"
                    // writes nothing and opens the location page instead.
                    new AlertDialog.Builder(getContext())
                            .setTitle("Location not updated")
                            .setMessage(message)
                            .setNegativeButton("Write Config", (di, i) -> {
                                // yes
                                BusyScreen.update("Writing Config Data", 60);
                                mBTService.mMbp.StartWriteParamData();
                            })
                            .setPositiveButton("Update Location", (di, i) -> {
                                // Open the location page so it can be updated manually
                                ((NavMenu) getActivity()).loadFragment(Location.newInstance(), true, true);
                            })
                            .create().show();
                }
                else{
                    // no need to ask
                    BusyScreen.update("Writing Config Data", 60);
                    // Reached when the location was already changed, automatic location is off, or
                    // the user was already asked.
                    mBTService.mMbp.StartWriteParamData();
                }
            }
            else{
                // No original configuration to compare against, no need to check
                BusyScreen.update("Writing Config Data", 60);
                // Reached before any read from the unit has stored originalParamData.
                mBTService.mMbp.StartWriteParamData();
            }
        }

        @Override
        public void updateData() {
            // Clears and rebuilds every row, so the status label and button states are recomputed
            // from the current rmu1Status on each call.
            clearData();
            addItem("TABLE_KEY_BUTTON", configTitles[0]);
            addItem("TABLE_KEY_BUTTON", configTitles[1]);
            addItem("TABLE_KEY_BUTTON", configTitles[2]);
            // Row 3 carries the label text computed now; getView recomputes it again when drawing,
            // so the label stays current.
            addItem("TABLE_KEY_ITEM", getLabelText());
            // The third argument numbers the navigation rows 0 to 6; getView derives the same
            // index as position minus 4 when choosing the row colour.
            addItem("TABLE_KEY_NAV", configTitles[3], 0);
            addItem("TABLE_KEY_NAV", configTitles[4], 1);
            addItem("TABLE_KEY_NAV", configTitles[5], 2);
            addItem("TABLE_KEY_NAV", configTitles[6], 3);
            addItem("TABLE_KEY_NAV", configTitles[7], 4);
            addItem("TABLE_KEY_NAV", configTitles[8], 5);
            addItem("TABLE_KEY_NAV", configTitles[9], 6);

            notifyDataSetChanged();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // check if this is a TextView or a Button, then inflate different xml/layout respectively
            View rowView;
            int elementType = getItemViewType(position);
            // Each call inflates a fresh row and never reuses convertView, so colours and enabled
            // states are set from scratch every time.
            ViewHolder viewHolder = new ViewHolder();

            switch (elementType) {
                case TYPE_SEPARATOR:
                    // separator
                    rowView = mInflater.inflate(R.layout.row_separator, parent, false);
                    break;

                case TYPE_NAVIGATION:
                    // navigation
                    rowView = mInflater.inflate(R.layout.row_navigation, parent, false);
                    viewHolder.textView = rowView.findViewById(R.id.text);
                    viewHolder.textView.setText(getText(position));
                    // For example, position 4 (Measurements) becomes index 0, and position 10
                    // (Save/Load) becomes index 6, which has no case and stays white.
                    setBackgroundColor(rowView, position - 4);
                    break;

                case TYPE_BUTTON:
                    // button
                    rowView = mInflater.inflate(R.layout.row_button, parent, false);
                    viewHolder.button = rowView.findViewById(R.id.button);
                    if(viewHolder.button == null)
                        Log.e(TAG, "holder.button == null");
                    // When the service is not connected, only the button whose text contains row
                    // 2's text stays enabled, which is the reset button, since it changes local
                    // values only.
                    viewHolder.button.setEnabled(
                            (mBTService != null && mBTService.isConnected()) ||
                                    (getText(position).contains(getText(2))));
                    // The row position becomes the view id, and buttonListener switches on that
                    // id, so id 0 reads, 1 writes and 2 resets.
                    viewHolder.button.setId(position);
                    viewHolder.button.setText(getText(position));
                    viewHolder.button.setTextAppearance(parent.getContext(), R.style.TextAppearance_AppCompat_Button);
                    viewHolder.button.setOnClickListener(buttonListener);
                    break;

                default:
                    rowView = mInflater.inflate(R.layout.row_label, parent, false);
                    viewHolder.textView = rowView.findViewById(R.id.text);
                    viewHolder.textView.setText(getLabelText());
            }
            rowView.setTag(viewHolder);
            return rowView;
        }

        /**
         * Ignores clicks while no service is bound, then rebuilds the rows after handling the
         * click so the label and highlights show the new state.
         */
        private final View.OnClickListener buttonListener = view -> {
            if(mBTService == null)
                return;

            switch(view.getId()){
                case 1:
                    // Writing goes through the location check, which either writes at once or asks
                    // first.
                    CheckLocationUpdated();
                    break;
                case 2:
                    // Reset Configuration Values
                    Log.i(TAG, "Resetting to defaults");
                    // Replaces the working parameters with freshly constructed defaults; the
                    // original copies stay untouched, so the label and highlights then compare the
                    // defaults against what the unit holds.
                    rmu1Status.paramData = new MBP_STRUCTS.T_PARAM_PARAMETERS();
                    rmu1Status.paramXlData = new MBP_STRUCTS.T_PARAM_XLPARAMETERS();
                    // Each adjustment below depends on the unit type or on a manufacturing option
                    // flag, and is applied on top of the defaults.
                    if(rmu1Status.isLiteUnit()){
                        rmu1Status.paramData.setChannel(7);
                    }
                    if(IsFlagSet(rmu1Status.mfgData.optionFlags, 4))
                        rmu1Status.paramData.reportSchedule = rmu1Status.mfgData.reportSchedule;
                    if(IsFlagSet(rmu1Status.mfgData.optionFlags, 2)){
                        rmu1Status.paramData.systemFlags = MngFlag(rmu1Status.paramData.systemFlags, 1, false);
                    }
                    break;
                default:
                    // This will read from the RMU1
                    BusyScreen.update("Reading Config Data", 60);
                    // Reached for id 0, the read button; the busy screen stays up until the
                    // READ_PARAMS broadcast stops it.
                    mBTService.mMbp.StartReadParamData();
                    break;
            }
            updateData();
        };

        /**
         * The label reports a match when the two compareTo results add up to zero, and otherwise a
         * mismatch; when disconnected it reports only the Bluetooth state.
         */
        private String getLabelText(){
            if(mBTService != null && mBTService.isConnected()){
                if(rmu1Status.paramData.compareTo(rmu1Status.originalParamData) + rmu1Status.paramXlData.compareTo(rmu1Status.originalParamXlData) == 0)
                    return "Configuration matches the RMU1";
                else
                    return "Configuration does not match the RMU1";
            }
            else
                return "Bluetooth not connected";
        }

        /**
         * Sets white first so a row shows yellow only when the checks for its index find a
         * difference; indices without a case, such as 6, stay white.
         */
        private void setBackgroundColor(View v, int index){
            if(mBTService == null || getContext() == null) return;
            v.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));
            switch(index){
                case 0:
                    if(rmu1Status.originalParamData == null)
                        break;
                    // Any difference in these basic measurement fields marks the row, and the
                    // break skips the extended and slot checks.
                    if((rmu1Status.originalParamData.getChannel() != rmu1Status.paramData.getChannel())
                            || (rmu1Status.originalParamData.couponSize != rmu1Status.paramData.couponSize)
                            || (rmu1Status.originalParamData.acCouponSize != rmu1Status.paramData.acCouponSize)
                            || (rmu1Status.originalParamData.acCouponShuntResistance != rmu1Status.paramData.acCouponShuntResistance)
                            || (rmu1Status.originalParamData.interruptionMethod != rmu1Status.paramData.interruptionMethod)){
                        v.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.bgYellow));
                        break;
                    }
                    else if(rmu1Status.originalParamXlData != null){
                        // Check channel select
                        for(int i=0;i<7;i++){
                            // The extended checks assume seven channel entries in both the
                            // original and the working copy.
                            if (rmu1Status.originalParamXlData.channelMapSelect[i] != rmu1Status.paramXlData.channelMapSelect[i])
                                v.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.bgYellow));
                        }
                        // Check slot values except channel map
                        for(int i=0;i<7;i++)
                        {
                            // The inner bound comes from the first row of the original's slot
                            // table and is applied to all seven rows.
                            for(int j=0;j<rmu1Status.originalParamXlData.slot[0].length;j++)
                                if (0 != rmu1Status.originalParamXlData.slot[i][j].compareTo(rmu1Status.paramXlData.slot[i][j]))
                                    v.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.bgYellow));
                        }
                        // Check individual interruption method
                        for(int i=0;i<7;i++)
                        {
                            if (rmu1Status.originalParamXlData.interruptionMethod[i] != rmu1Status.paramXlData.interruptionMethod[i])
                                v.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.bgYellow));
                        }
                    }

                    // Runs whenever the basic fields match, whether or not extended data exists;
                    // the break only leaves this loop, once the first differing slot has already
                    // set yellow.
                    for(int i = 0; i < rmu1Status.originalParamData.slot.length; i++) {
                        if(0 != rmu1Status.originalParamData.slot[i].compareTo(rmu1Status.paramData.slot[i])){
                            v.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.bgYellow));
                            break;
                        }
                    }
                    break;
                case 1:
                    // Only a positive compareTo result marks the interruption row; zero or
                    // negative results leave it white.
                    if((rmu1Status.originalParamData != null) &&
                            (rmu1Status.originalParamData.interruptionRelayParams.compareTo(rmu1Status.paramData.interruptionRelayParams) > 0 ||
                                    rmu1Status.originalParamData.interruptionCycleParams.compareTo(rmu1Status.paramData.interruptionCycleParams) > 0 ||
                                    rmu1Status.originalParamData.interruptionScheduleParams.compareTo(rmu1Status.paramData.interruptionScheduleParams) > 0))
                        v.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.bgYellow));
                    break;
                case 2:
                    // Covers the readings interval page, which compares the report schedule and
                    // the retry time threshold.
                    if((rmu1Status.originalParamData != null) &&
                            ((rmu1Status.originalParamData.reportSchedule != rmu1Status.paramData.reportSchedule) ||
                                    (rmu1Status.originalParamData.stxNoRetriesTimeThresholdSeconds != rmu1Status.paramData.stxNoRetriesTimeThresholdSeconds)))
                        v.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.bgYellow));
                    break;
                case 3:
                    // check the option system flags, the warm-up time and the instant-off offset
                    if((rmu1Status.originalParamData != null) &&
                            ((IsFlagSet(rmu1Status.originalParamData.systemFlags, 1) != IsFlagSet(rmu1Status.paramData.systemFlags, 1)) ||
                                    (IsFlagSet(rmu1Status.originalParamData.systemFlags, 16) != IsFlagSet(rmu1Status.paramData.systemFlags, 16)) ||
                                    (IsFlagSet(rmu1Status.originalParamData.systemFlags, 64) != IsFlagSet(rmu1Status.paramData.systemFlags, 64)) ||
                                    (IsFlagSet(rmu1Status.originalParamData.systemFlags, 128) != IsFlagSet(rmu1Status.paramData.systemFlags, 128)) ||
                                    (IsFlagSet(rmu1Status.originalParamData.systemFlags, 256) != IsFlagSet(rmu1Status.paramData.systemFlags, 256)) ||
                                    (IsFlagSet(rmu1Status.originalParamData.systemFlags, 2) != IsFlagSet(rmu1Status.paramData.systemFlags, 2)) ||
                                    (IsFlagSet(rmu1Status.originalParamData.systemFlags, 1024) != IsFlagSet(rmu1Status.paramData.systemFlags, 1024)) ||
                                    (IsFlagSet(rmu1Status.originalParamData.systemFlags, 16384) != IsFlagSet(rmu1Status.paramData.systemFlags, 16384)) ||
                                    (IsFlagSet(rmu1Status.originalParamData.systemFlags, 8) != IsFlagSet(rmu1Status.paramData.systemFlags, 8)) ||
                                    (IsFlagSet(rmu1Status.originalParamData.systemFlags, 8192) != IsFlagSet(rmu1Status.paramData.systemFlags, 8192)) ||
                                    (rmu1Status.originalParamData.warmUp4To20mALoopSeconds != rmu1Status.paramData.warmUp4To20mALoopSeconds) ||
                                    (rmu1Status.originalParamData.instantOffOffset != rmu1Status.paramData.instantOffOffset)))
                        v.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.bgYellow));
                    break;
                case 4:
                    // Marks the location row when either coordinate differs from the values read
                    // from the unit.
                    if(rmu1Status.originalParamData != null &&
                            (rmu1Status.originalParamData.longitude != rmu1Status.paramData.longitude
                            || rmu1Status.originalParamData.latitude != rmu1Status.paramData.latitude))
                        v.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.bgYellow));
                    break;
                // The depolarization row compares three timing fields plus one bit of systemFlags.
                case 5:
                    // check depolInterval, depolDuration, depolInitialDelay and the depolarizer flag
                    if((rmu1Status.originalParamData != null) &&
                            ((rmu1Status.originalParamData.depolInterval != rmu1Status.paramData.depolInterval) ||
                                    (rmu1Status.originalParamData.depolDuration != rmu1Status.paramData.depolDuration) ||
                                    (rmu1Status.originalParamData.depolInitialDelay != rmu1Status.paramData.depolInitialDelay) ||
                                    (IsFlagSet(rmu1Status.originalParamData.systemFlags, 4) != IsFlagSet(rmu1Status.paramData.systemFlags, 4))))
                        v.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.bgYellow));
                    break;
            }
        }
    }
}
