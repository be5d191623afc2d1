/*
 * Lists measurement types for whichever unit selectedRmu points at, and writes the tapped choice
 * back into MBP_STRUCTS.rmu1Status. updateData builds the rows from
 * INT1_MEASUREMENT_DESCRIPTION_TITLE when a sub RMU is selected and from
 * MEASUREMENT_DESCRIPTION_TITLE otherwise, filtered by connection state and Lite units.
 * onBtServiceConnected rebuilds the rows, since that filtering depends on the service. onItemClick
 * turns the row into a measurement index with getMeasurementPosition and stores it with an offset,
 * and getView applies the same offset to highlight the current type.
 */
package com.draverel.RMU1config;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

/**
 * List for selecting the measurement type
 */
public class SetTypeTableView extends TableViewContainer {
    private final static String TAG = "SetTypeTableView";

    /**
     * Created in onActivityCreated; until then onBtServiceConnected skips the refresh.
     */
    private SetTypeListAdapter mAdapter;

    public SetTypeTableView(){
        Log.d(TAG, "New SetTypeTableView View");
    }

    public static SetTypeTableView newInstance(){
        return new SetTypeTableView();
    }

    @Override
    public final String getTAG(){
        return TAG;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);

        mAdapter = new SetTypeListAdapter((getContext()));

        setListAdapter(mAdapter);

        // The fragment handles clicks through the OnItemClickListener it inherits from
        // TableViewContainer.
        getListView().setOnItemClickListener(this);
        mAdapter.updateData();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reattaching the adapter after the base onResume redraws each row, so the highlight
        // matches the current channel; updateUI here only sets the title.
        setListAdapter(mAdapter);
    }

    /**
     * OnItemClickListener and control logic
     * Set the measurement type of the selected RMU
     */
    @Override
    public void onItemClick(AdapterView<?> parent, final View view,
                            final int position, final long id) {
        if (mBTService == null) { // Not connected
            return;
        }

        if (getActivity() == null) {return;}

        // Heading rows are not choices, so taps on them are ignored and the screen stays open.
        switch (mAdapter.getKey(position)) {
            case "TABLE_KEY_HEADING":
                break;
            default:
                // Logs the chosen title and the channel as it was before this change.
                Log.d(TAG, "New Measurement type = " + MBP_STRUCTS.MEASUREMENT_DESCRIPTION_TITLE(mAdapter.getMeasurementPosition(position)) + " chMap " + MBP_STRUCTS.rmu1Status.paramData.getChannel());

                if (MBP_STRUCTS.rmu1Status.isSubRmuSelected()) {
                    // For a sub RMU the value goes into channelMapSelect at selectedRmu - 1 with
                    // an offset of 3; with selectedRmu 2 and measurement index 2,
                    // channelMapSelect[1] becomes 5.
                    MBP_STRUCTS.rmu1Status.paramXlData.channelMapSelect[MBP_STRUCTS.rmu1Status.selectedRmu - 1] = (byte) (3 + mAdapter.getMeasurementPosition(position));
                } else {
                    // Otherwise the index is stored as the channel, plus 7 on a Lite unit; a
                    // connected Lite unit lists only title 7, so its single row gives index 0 and
                    // channel 7.
                    MBP_STRUCTS.rmu1Status.paramData.setChannel(mAdapter.getMeasurementPosition(position) + (MBP_STRUCTS.rmu1Status.isLiteUnit()?7:0));

                    // On channel 7, systemFlags is passed through MngFlag twice with false, first
                    // for flag value 1 and then for 16, each call working on the result of the one
                    // before.
                    if (MBP_STRUCTS.rmu1Status.paramData.getChannel() == 7) {
                        MBP_STRUCTS.rmu1Status.paramData.systemFlags = MBP_STRUCTS.MngFlag(MBP_STRUCTS.rmu1Status.paramData.systemFlags, 1, false);
                        MBP_STRUCTS.rmu1Status.paramData.systemFlags = MBP_STRUCTS.MngFlag(MBP_STRUCTS.rmu1Status.paramData.systemFlags, 16, false);
                    }
                }

                getActivity().getSupportFragmentManager().popBackStack();
                break;
        }
    }

    @Override
    public void onBtServiceConnected(BTService btService) {
        super.onBtServiceConnected(btService);
        // Before onActivityCreated there is no adapter; a service connected earlier is picked up
        // there by the first updateData call.
        if (mAdapter == null) { // Not ready.
            return;
        }
        mAdapter.updateData();
    }

    @Override
    public void updateUI() {
        setTitle(R.string.title_set_type);
    }

    private class SetTypeListAdapter extends CustomListAdapter{
        SetTypeListAdapter(Context context){
            super();
            configure(context);
        }

        private class ViewHolder{
            TextView textView;
        }

        /**
         * Converts a list position into the measurement index that onItemClick stores. For
         * example, with a heading at 0 and items at 1 and 2, position 2 returns 1. The index is
         * the row's rank among listed items, not the loop index of its title, so a skipped empty
         * title shifts all later ones.
         */
        int getMeasurementPosition(final int position){

            int measurementPosition = 0;

            for (int i = 0; i < position; i++){
                // Only rows of view type TYPE_ITEM count as measurements, so headings are skipped; the
                // rows before position give its zero-based measurement index.
                if (getItemViewType(i) == TYPE_ITEM){
                    measurementPosition++;
                }
            }

            return measurementPosition;
        }

        public void updateData() {
            // Every call rebuilds the rows from scratch.
            clearData();

            // Sub RMU types come from INT1 titles 0 to 7, skipping empty ones, whatever the
            // connection state.
            if (MBP_STRUCTS.rmu1Status.isSubRmuSelected()) {

                for (int i = 0; i < 8; i++){
                    if (!MBP_STRUCTS.INT1_MEASUREMENT_DESCRIPTION_TITLE(i).equals("")) {
                        addItem(MBP_STRUCTS.INT1_MEASUREMENT_DESCRIPTION_TITLE(i));
                    }
                }

            } else {
                // Without a service the rows stay cleared, and the method returns before
                // notifyDataSetChanged.
                if (mBTService == null) { // Not connected
                    return;
                }

                // While connected the Lite check filters the list; while disconnected every
                // non-empty title from 0 to 7 is shown.
                if (mBTService.isConnected()) {

                    // Lite units only offer the types from index 7 on
                    for (int i = 0; i < 8; i++) {
                        // A non-Lite unit takes every non-empty title; for a Lite unit the second
                        // test admits only i = 7 within this loop.
                        if (!MBP_STRUCTS.MEASUREMENT_DESCRIPTION_TITLE(i).equals("") && !MBP_STRUCTS.rmu1Status.isLiteUnit()) {
                            addItem(MBP_STRUCTS.MEASUREMENT_DESCRIPTION_TITLE(i));
                        } else if (!MBP_STRUCTS.MEASUREMENT_DESCRIPTION_TITLE(i).equals("") && i > 6) {
                            addItem(MBP_STRUCTS.MEASUREMENT_DESCRIPTION_TITLE(i));
                        }
                    }

                } else {

                    for (int i = 0; i < 8; i++) {
                        if (!MBP_STRUCTS.MEASUREMENT_DESCRIPTION_TITLE(i).equals("")) {
                            addItem(MBP_STRUCTS.MEASUREMENT_DESCRIPTION_TITLE(i));
                        }
                    }
                }
            }
            // Notifies through the fragment's mAdapter field, which onActivityCreated assigns to
            // this adapter before its first updateData call.
            mAdapter.notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Headings use row_header and show getText, while every other type uses item_row and
            // shows getKey as its label.
            int type = getItemViewType(position);

            ViewHolder holder = new ViewHolder();

            switch(type){

                case TYPE_HEADER: // heading row
                    if (convertView == null) {
                        convertView = mInflater.inflate(R.layout.row_header, parent, false);
                    }

                    holder.textView = convertView.findViewById(R.id.text);
                    holder.textView.setText(getText(position));
                    break;
                default:
                    if (convertView == null) {
                        convertView = mInflater.inflate(R.layout.item_row, parent, false);
                    }

                    holder.textView = convertView.findViewById(R.id.text);
                    holder.textView.setText(getKey(position));

                    // Backgrounds are set only while a service is attached.
                    if (mBTService != null) {

                        // The measurement index plus the same offset used when storing (3 for sub
                        // RMUs, 7 for Lite units, 0 otherwise) is compared with the current channel
                        // to highlight the active row.
                        if (getMeasurementPosition(position) + (MBP_STRUCTS.rmu1Status.isSubRmuSelected()?3:MBP_STRUCTS.rmu1Status.isLiteUnit()?7:0) == (MBP_STRUCTS.rmu1Status.isSubRmuSelected()?MBP_STRUCTS.rmu1Status.paramXlData.getChannel():MBP_STRUCTS.rmu1Status.paramData.getChannel())) {
                            convertView.setBackgroundResource(R.color.tableViewCellSelected);
                        } else {
                            convertView.setBackgroundResource(R.color.white);
                        }
                    }
            }
            convertView.setTag(holder);
            return convertView;
        }
    }
}
