/*
 * Builds and runs the Measurements menu, a list of separator and navigation rows for the
 * calculation type, sub-RMU choice, six measurement slots, interruption method and wiring diagram
 * of the RMU or the selected sub-RMU. updateUI asks the inner adapter to rebuild its rows from the
 * shared MBP_STRUCTS.rmu1Status state. getView then draws each row and paints a navigation row
 * yellow when its setting differs from the original parameter copy. A tap on a navigation row
 * reads the number stored with it in updateData, and the NavMenu host loads the matching fragment.
 * The adapter and the click listener are both set up in onActivityCreated, so nothing is listed or
 * tappable before that runs.
 */
package com.draverel.RMU1config;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.core.content.ContextCompat;

/**
 * List fragment for the Measurements menu; setOnItemClickListener(this) needs it to be an
 * AdapterView.OnItemClickListener, and mBTService, setTitle and setListAdapter come from
 * TableViewContainer.
 */
public class MeasurementsTableView extends TableViewContainer {
    private static final String TAG = MeasurementsTableView.class.getSimpleName();
    /**
     * Built only in onActivityCreated and only when a Context is available, so it is null before
     * then; updateUI checks for that, while onItemClick relies on the listener being registered in
     * the same step.
     */
    private MeasurementsCustomAdapter mAdapter;

    /**
     * Creates a new instance of the fragment.
     */
    public static MeasurementsTableView newInstance() {
        // No arguments are passed; every setting shown is read from MBP_STRUCTS when the rows are
        // rebuilt.
        return new MeasurementsTableView();
    }

    /**
     * Constructs a MeasurementsTableView.
     */
    public MeasurementsTableView() {
        Log.d(TAG, "New MeasurementsTableView View");
    }

    @Override
    public final String getTAG() {
        return TAG;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onActivityCreated(Bundle savedInstanceState)  {
        super.onActivityCreated(savedInstanceState);

        // Initialize the adapter
        if (getContext() != null) {
            // Rows are added later by updateData, which updateUI calls once mBTService exists.
            mAdapter = new MeasurementsCustomAdapter(getContext());
            setListAdapter(mAdapter);

            // Listen for touches on items
            getListView().setOnItemClickListener(this);
        }
    }

    /**
     * Reset the fragment.
     */
    @Override
    public void onResume() {
        // After the parent's resume work the same adapter is attached again; mAdapter is still
        // null here if no Context was available in onActivityCreated.
        super.onResume();

        // Reset the fragment on return
        setListAdapter(mAdapter);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only navigation rows lead anywhere; headers, separators and plain items, including a
        // sub-RMU row added as TABLE_KEY_ITEM, fall through and the tap is ignored.
        int itemViewType = mAdapter.getItemViewType(position);
        if (itemViewType == CustomListAdapter.TYPE_NAVIGATION) {
            // Get the item number
            int itemNumber = mAdapter.getItem(position).getInt(CustomListAdapter.BUNDLE_KEY_NUMBER, -1);
            // The host activity is cast to NavMenu, so this fragment must be shown inside that
            // activity; every branch passes true for both loadFragment flags.
            if (getActivity() != null) {
                // The number is the third argument given to addItem in updateData, not the row
                // position: the Wiring Diagram row near the bottom carries 7, and the Calculation
                // Type row at the top carries 8. A row without a number gives -1 and lands in
                // default.
                switch (itemNumber) {
                    case 0:   // 0 = Select Sub-RMU?
                        ((NavMenu)getActivity()).loadFragment(SetSubRmuTableView.newInstance(), true, true);
                        break;
                    // Numbers 1 to 6 open MeasurementSlot with the zero-based index number - 1, so
                    // row 1 opens slot 0 and row 6 opens slot 5.
                    case 1:   // 1-6 = Define Measurements
                        ((NavMenu)getActivity()).loadFragment(MeasurementSlot.newInstance(0), true,
                                true);
                        break;
                    case 2:  // 1-6 = Define Measurements
                        ((NavMenu)getActivity()).loadFragment(MeasurementSlot.newInstance(1), true,
                                true);
                        break;
                    case 3:  // 1-6 = Define Measurements
                        ((NavMenu)getActivity()).loadFragment(MeasurementSlot.newInstance(2), true,
                                true);
                        break;
                    case 4:  // 1-6 = Define Measurements
                        ((NavMenu)getActivity()).loadFragment(MeasurementSlot.newInstance(3), true,
                                true);
                        break;
                    case 5:  // 1-6 = Define Measurements
                        ((NavMenu)getActivity()).loadFragment(MeasurementSlot.newInstance(4), true,
                                true);
                        break;
                    case 6:  // 1-6 = Define Measurements
                        ((NavMenu)getActivity()).loadFragment(MeasurementSlot.newInstance(5), true,
                                true);
                        break;
                    case 7:   // 7  = Wiring Diagram
                        ((NavMenu)getActivity()).loadFragment(WiringDiagram.newInstance(), true,
                                true);
                        break;
                    case 8:   // 8 = Calculation Type
                        ((NavMenu)getActivity()).loadFragment(SetTypeTableView.newInstance(), true,
                                true);
                        break;
                    case 9:   // 9 = Interruption Method
                        ((NavMenu)getActivity()).loadFragment(
                                SetInterruptionMethodTableView.newInstance(), true, true);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Sets the title even when the adapter or Bluetooth service is missing, but rebuilds the rows
     * only when both exist.
     */
    @Override
    public void updateUI() {
        // Set the title
        setTitle(R.string.title_measurements);

        // Make sure the Bluetooth service exists
        if (mAdapter != null && mBTService != null) {
            // Update the UI
            mAdapter.updateData();
            // On channel 7, slots 5 and 6 use the scale and offset factors of slot 1
            if (!MBP_STRUCTS.rmu1Status.isSubRmuSelected() && MBP_STRUCTS.rmu1Status.paramData.getChannel() == 7) {
                // The copy runs after updateData on every refresh and writes straight into the
                // shared paramData, so any scale or offset held by slots 5 and 6 on channel 7 is
                // replaced with slot 1's.
                MBP_STRUCTS.rmu1Status.paramData.slot[4].slotScaleFactor = MBP_STRUCTS.rmu1Status.paramData.slot[0].slotScaleFactor;
                MBP_STRUCTS.rmu1Status.paramData.slot[5].slotScaleFactor = MBP_STRUCTS.rmu1Status.paramData.slot[0].slotScaleFactor;
                MBP_STRUCTS.rmu1Status.paramData.slot[4].slotOffsetFactor = MBP_STRUCTS.rmu1Status.paramData.slot[0].slotOffsetFactor;
                MBP_STRUCTS.rmu1Status.paramData.slot[5].slotOffsetFactor = MBP_STRUCTS.rmu1Status.paramData.slot[0].slotOffsetFactor;
            }
        }
    }

    /*** Definitions for CustomAdapter ***/
    private class MeasurementsCustomAdapter extends CustomListAdapter {
        /**
         * Fetched once from the constructor's Context and used by getView for every row.
         */
        private final LayoutInflater mInflater;

        MeasurementsCustomAdapter(Context context) {
            mInflater =  (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Rebuilds the whole menu from rmu1Status in a fixed order: separator, Calculation Type
         * (8), separator, Select Sub-RMU (0), separator, six slots (1-6), separator, Interruption
         * Method (9), separator, Wiring Diagram (7), separator. onItemClick switches on the
         * bracketed numbers, and getItemPosition counts through this row order, so all three must
         * change together.
         */
        @Override
        public void updateData() {
            int slot;

            // Make sure the Bluetooth service exists
            if (mBTService == null)
                return;

            // Wipe all of the current data
            clearData();

            // Create the individual menu entries
            addItem("TABLE_KEY_SEPARATOR");

            // Calculation Type
            if (MBP_STRUCTS.rmu1Status.isSubRmuSelected()) {
                // With a sub-RMU selected, titles come from paramXlData through the INT1_ helpers;
                // otherwise they come from paramData, and the slot rows below follow the same
                // split.
                addItem("TABLE_KEY_NAV",
                    MBP_STRUCTS.INT1_MEASUREMENT_DESCRIPTION_TITLE(
                        MBP_STRUCTS.rmu1Status.paramXlData.getChannel()),
                    8);
            }
            else {
                addItem("TABLE_KEY_NAV",
                    MBP_STRUCTS.MEASUREMENT_DESCRIPTION_TITLE(MBP_STRUCTS.rmu1Status.paramData.getChannel()),
                    8);
            }

            // Skip to the content
            addItem("TABLE_KEY_SEPARATOR");

            // Select Sub-RMU?
            addItem(MBP_STRUCTS.rmu1Status.showSubRmus &&
                (!mBTService.isConnected() || MBP_STRUCTS.rmu1Status.generation() >= 4) ? "TABLE_KEY_NAV" :
                "TABLE_KEY_ITEM", getResources().getStringArray(R.array.sub_rmu_titles)[MBP_STRUCTS.rmu1Status.selectedRmu], 0);

            // The Select Sub-RMU row above is a navigation row only when showSubRmus is set and
            // either no device is connected or its generation is 4 or higher; otherwise it is a
            // plain item with the same number 0. Its title is indexed by selectedRmu, which must
            // lie within sub_rmu_titles.
            addItem("TABLE_KEY_SEPARATOR");

            // Slots 1-6
            if (MBP_STRUCTS.IsFlagSet(MBP_STRUCTS.rmu1Status.paramData.systemFlags, 8192) &&
                !MBP_STRUCTS.rmu1Status.isSubRmuSelected()) {
                // 4-20mA
                for (slot = 0; slot < 6; slot++)
                    addItem("TABLE_KEY_NAV", MBP_STRUCTS.FOURTOTWENTY_MEASUREMENT_DESCRIPTION(slot), slot+1);
            }
            else {
                // Channel dependent
                // SlotDescription for slot 1 (0), 2 (1), 3 (2), 4 (3), 5 (4), and 6 (5)
                addItem("TABLE_KEY_NAV", (MBP_STRUCTS.rmu1Status.isSubRmuSelected()) ?
                    MBP_STRUCTS.INT1_MEASUREMENT_DESCRIPTION(
                        MBP_STRUCTS.rmu1Status.paramXlData.getChannel(), 0) :
                    MBP_STRUCTS.MEASUREMENT_DESCRIPTION(MBP_STRUCTS.rmu1Status.paramData.getChannel(), 0), 1);
                addItem("TABLE_KEY_NAV", (MBP_STRUCTS.rmu1Status.isSubRmuSelected()) ?
                    MBP_STRUCTS.INT1_MEASUREMENT_DESCRIPTION(
                        MBP_STRUCTS.rmu1Status.paramXlData.getChannel(), 1) :
                    MBP_STRUCTS.MEASUREMENT_DESCRIPTION(MBP_STRUCTS.rmu1Status.paramData.getChannel(), 1), 2);
                addItem("TABLE_KEY_NAV", (MBP_STRUCTS.rmu1Status.isSubRmuSelected()) ?
                    MBP_STRUCTS.INT1_MEASUREMENT_DESCRIPTION(
                        MBP_STRUCTS.rmu1Status.paramXlData.getChannel(), 2) :
                    MBP_STRUCTS.MEASUREMENT_DESCRIPTION(MBP_STRUCTS.rmu1Status.paramData.getChannel(), 2), 3);
                addItem("TABLE_KEY_NAV", (MBP_STRUCTS.rmu1Status.isSubRmuSelected()) ?
                    MBP_STRUCTS.INT1_MEASUREMENT_DESCRIPTION(
                        MBP_STRUCTS.rmu1Status.paramXlData.getChannel(), 3) :
                    MBP_STRUCTS.MEASUREMENT_DESCRIPTION(MBP_STRUCTS.rmu1Status.paramData.getChannel(), 3), 4);
                addItem("TABLE_KEY_NAV", (MBP_STRUCTS.rmu1Status.isSubRmuSelected()) ?
                    MBP_STRUCTS.INT1_MEASUREMENT_DESCRIPTION(
                        MBP_STRUCTS.rmu1Status.paramXlData.getChannel(), 4) :
                    MBP_STRUCTS.MEASUREMENT_DESCRIPTION(MBP_STRUCTS.rmu1Status.paramData.getChannel(), 4), 5);
                addItem("TABLE_KEY_NAV", (MBP_STRUCTS.rmu1Status.isSubRmuSelected()) ?
                    MBP_STRUCTS.INT1_MEASUREMENT_DESCRIPTION(
                        MBP_STRUCTS.rmu1Status.paramXlData.getChannel(), 5) :
                    MBP_STRUCTS.MEASUREMENT_DESCRIPTION(MBP_STRUCTS.rmu1Status.paramData.getChannel(), 5), 6);
            }

            // Skip to the content
            addItem("TABLE_KEY_SEPARATOR");

            // Interruption Method
            addItem("TABLE_KEY_NAV", "Interruption Method", 9);

            // Separator
            addItem("TABLE_KEY_SEPARATOR");

            // Wiring Diagram
            addItem("TABLE_KEY_NAV", "Wiring Diagram", 7);

            // Skip to the content
            addItem("TABLE_KEY_SEPARATOR");

            // Notify changes
            notifyDataSetChanged();
        }

        /**
         * A fresh row is inflated on every call rather than reusing convertView, which is only
         * marked clickable; the new holder keeps the row's text view and is stored as the view's
         * tag.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v;
            int itemViewType = getItemViewType(position);

            // Set clickable first
            if (convertView != null)
                convertView.setClickable(true);

            // Generate a view holder
            final ViewHolder holder = new ViewHolder();

            // Initialize per type: 0 = navigation, 3 = header, 2 = separator
            switch (itemViewType) {
                // Navigation rows are the only ones not marked unclickable and the only ones
                // coloured, through setBackgroundColor with the list position.
                case TYPE_NAVIGATION:
                    v = mInflater.inflate(R.layout.row_navigation, parent, false);
                    holder.textView = v.findViewById(R.id.text);
                    holder.textView.setText(getText(position));

                    // Choose the background color
                    setBackgroundColor(v, position);
                    break;

                case TYPE_HEADER:
                    v = mInflater.inflate(R.layout.row_header, parent, false);
                    holder.textView = v.findViewById(R.id.text);
                    holder.textView.setText(getText(position));
                    holder.textView.setClickable(false);
                    v.setClickable(false);
                    break;

                case TYPE_SEPARATOR:
                    v = mInflater.inflate(R.layout.row_separator, parent, false);
                    v.setClickable(false);
                    break;

                default:
                    // Create the view from the correct layout file
                    v = mInflater.inflate(R.layout.item_row, parent, false);
                    holder.textView = v.findViewById(R.id.text);
                    holder.textView.setText(getText(position));
                    holder.textView.setClickable(false);
                    v.setClickable(false);
                    break;
            }

            v.setTag(holder);
            return v;
        }


        /**
         * This method is provided to provide the correct position in the list to get the correct background color.
         * Only navigation items count as real locations in the menu.
         *
         * @param position in the list, as a button/item
         * @return the number of navigation items up to the position
         */
        int getItemPosition(final int position) {
            // Counts navigation rows at list positions 1 through position, skipping position 0,
            // which updateData fills with a separator. With the sub-RMU row navigable, Calculation
            // Type at position 1 gives 1, Select Sub-RMU at 3 gives 2, slot 1 at 5 gives 3, slot 6
            // at 10 gives 8, and Interruption Method at 12 gives 9.
            int itemPosition = 0;

            for (int i = 0; i < position; i++) {
                if (getItemViewType(i + 1) == TYPE_NAVIGATION)
                    itemPosition++;
            }

            // Sub-RMU selection is a navigation item
            if (MBP_STRUCTS.rmu1Status.showSubRmus &&
                (!mBTService.isConnected() || MBP_STRUCTS.rmu1Status.generation() >= 4)) {
                // Nothing to add, since the sub-RMU row was already counted by the loop.
                ;
            }
            // Otherwise account for the missing Sub-RMU navigation item
            else if (itemPosition > 1)
                itemPosition += 1;

            return itemPosition;
        }

        /**
         * Paints a navigation row white, then yellow when the setting it opens differs from
         * rmu1Status's original copy. The switch only handles getItemPosition values 1, 3-8 and 9,
         * so the sub-RMU row (2) and Wiring Diagram (10) stay white. Nothing is set when
         * mBTService or the Context is missing.
         */
        private void setBackgroundColor(View v, int position) {
            // We need the main class for constants
            if (mBTService == null || getContext() == null)
                return;

            // Set the default color
            v.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));

            // Choose the background color based on the menu item
            switch (getItemPosition(position)) {
                // For the main RMU (selectedRmu 0) the check is paramData.slotMapSelect; for a
                // sub-RMU it is entry 0 of paramXlData.channelMapSelect. When the matching
                // original copy is null, no comparison is made.
                case 1: // Calculation Type
                    if (MBP_STRUCTS.rmu1Status.originalParamData != null &&
                        MBP_STRUCTS.rmu1Status.selectedRmu == 0) {
                        // Compare the original value with the current value
                        if (MBP_STRUCTS.rmu1Status.paramData.slotMapSelect != MBP_STRUCTS.rmu1Status.originalParamData.slotMapSelect) {
                            // Set the background to yellow
                            v.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.bgYellow));
                        }
                    }
                    else if (MBP_STRUCTS.rmu1Status.originalParamXlData != null &&
                        MBP_STRUCTS.rmu1Status.selectedRmu > 0) {
                        // Compare the original value with the current value
                        if (MBP_STRUCTS.rmu1Status.paramXlData.channelMapSelect[0] !=
                            MBP_STRUCTS.rmu1Status.originalParamXlData.channelMapSelect[0]) {
                            // Set the background to yellow
                            v.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.bgYellow));
                        }
                    }
                    break;

                case 3: // Slot 1
                case 4: // Slot 2
                case 5: // Slot 3
                case 6: // Slot 4
                case 7: // Slot 5
                case 8: // Slot 6
                    // getItemPosition(position) - 3 gives the zero-based slot index, from 0 for
                    // slot 1 to 5 for slot 6. A main-RMU row turns yellow when the slot's
                    // compareTo is non-zero, when its analog range on the current channel changed,
                    // or when the AC coupon rule below matches.
                    if (MBP_STRUCTS.rmu1Status.originalParamData != null &&
                        MBP_STRUCTS.rmu1Status.selectedRmu == 0) {
                        // Verify each parameter
                        if (MBP_STRUCTS.rmu1Status.paramData.slot[getItemPosition(position)-3].compareTo(MBP_STRUCTS.rmu1Status.originalParamData.slot[getItemPosition(position)-3]) != 0 ||
                            MBP_STRUCTS.rmu1Status.paramData.analogType[MBP_STRUCTS.rmu1Status.paramData.getChannel()].getRange(getItemPosition(position)-3) !=
                            MBP_STRUCTS.rmu1Status.originalParamData.analogType[MBP_STRUCTS.rmu1Status.paramData.getChannel()].getRange(getItemPosition(position)-3) ||
                            // AC coupon settings count when bit 0x200 is set and the calculator type is 1
                            ((MBP_STRUCTS.rmu1Status.paramData.analogType[MBP_STRUCTS.rmu1Status.paramData.getChannel()].slot[getItemPosition(position)-3] &
                                0x200) == 0x200 &&
                            MBP_STRUCTS.CALCULATOR_TYPE(MBP_STRUCTS.rmu1Status.paramData.getChannel(),
                                getItemPosition(position)-3) == 1 &&
                            // Verify the coupon configuration
                            (MBP_STRUCTS.rmu1Status.paramData.acCouponSize != MBP_STRUCTS.rmu1Status.originalParamData.acCouponSize ||
                            MBP_STRUCTS.rmu1Status.paramData.acCouponShuntResistance != MBP_STRUCTS.rmu1Status.originalParamData.acCouponShuntResistance))) {
                            // Set the background to yellow
                            v.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.bgYellow));
                        }
                    }
                    else if (MBP_STRUCTS.rmu1Status.originalParamXlData != null &&
                             MBP_STRUCTS.rmu1Status.selectedRmu != 0) {

                        // Verify each parameter
                        if (MBP_STRUCTS.rmu1Status.paramXlData.slot[0][getItemPosition(position)-3].compareTo(
                                MBP_STRUCTS.rmu1Status.originalParamXlData.slot[0][getItemPosition(position)-3]) != 0 ||
                            MBP_STRUCTS.rmu1Status.paramXlData.analogType[0][MBP_STRUCTS.rmu1Status.paramXlData.getChannel()].getRange(getItemPosition(position)-3) !=
                            MBP_STRUCTS.rmu1Status.originalParamXlData.analogType[0][MBP_STRUCTS.rmu1Status.paramXlData.getChannel()].getRange(getItemPosition(position)-3)) {
                            // Set the background to yellow
                            v.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.bgYellow));
                        }
                    }
                    break;

                // Two separate ifs rather than an else-if, but selectedRmu == 0 and selectedRmu >
                // 0 cannot both hold, so at most one comparison can colour the row.
                case 9: // Interruption Method
                    if (MBP_STRUCTS.rmu1Status.originalParamData != null &&
                        MBP_STRUCTS.rmu1Status.selectedRmu == 0) {
                        if (MBP_STRUCTS.rmu1Status.originalParamData.interruptionMethod != MBP_STRUCTS.rmu1Status.paramData.interruptionMethod)  {
                            // Set the background to yellow
                            v.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.bgYellow));
                        }
                    }
                    // Compare the original value with the current value
                    if (MBP_STRUCTS.rmu1Status.originalParamXlData != null &&
                        MBP_STRUCTS.rmu1Status.selectedRmu > 0) {
                        // Compare the original value with the current value
                        if (MBP_STRUCTS.rmu1Status.originalParamXlData.interruptionMethod[0] != MBP_STRUCTS.rmu1Status.paramXlData.interruptionMethod[0]) {
                            // Set the background to yellow
                            v.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.bgYellow));
                        }
                    }
                    break;
            }
        }
    }
}
