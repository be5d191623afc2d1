/*
 * Shows a list whose rows come from the sub_rmu_titles string array, and lets the user pick one.
 * The tapped position is stored in MBP_STRUCTS.rmu1Status.selectedRmu and the screen returns to
 * the previous one. The adapter is built and filled in onActivityCreated, and updateUI (run by the
 * base class on each resume) and onResume refresh it. Row colours mark the selected row and rows
 * whose pending parameters differ from their originals. Row 0 is checked against paramData, and
 * row n (n ≥ 1) against index n-1 of paramXlData.
 */
package com.draverel.RMU1config;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

/**
 * List for selecting the sub RMU
 */
public class SetSubRmuTableView extends TableViewContainer implements AdapterView.OnItemClickListener {
    private final static String TAG = "SetSubRmuTableView";

    /**
     * Created in onActivityCreated; updateUI returns early while it is still null.
     */
    private SubRmuListAdapter mAdapter;

    public SetSubRmuTableView(){
        Log.d(TAG, "New SetSubRmuTableView View");
    }

    public static SetSubRmuTableView newInstance(){
        return new SetSubRmuTableView();
    }

    @Override
    public final String getTAG(){
        return TAG;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);

        mAdapter = new SubRmuListAdapter((getContext()));

        setListAdapter(mAdapter);

        // The fragment itself handles clicks, and updateData fills the rows once the adapter is
        // attached.
        getListView().setOnItemClickListener(this);
        mAdapter.updateData();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The base onResume has already run updateUI; setting the adapter again makes the list
        // rebuild every visible row, so colours follow the current rmu1Status values.
        setListAdapter(mAdapter);
    }

    class SubRmuListAdapter extends CustomListAdapter{
        SubRmuListAdapter(Context context){
            super();
            configure(context);
        }

        public class ViewHolder{
            TextView textView;
        }

        public void updateData(){
            // Old rows are discarded first, so repeated refreshes do not duplicate titles; every
            // entry gets the key TABLE_KEY_ITEM.
            clearData();

            String[] items = getResources().getStringArray(R.array.sub_rmu_titles);
            for (String s: items) {
                addItem("TABLE_KEY_ITEM", s);
            }
            this.notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            getItemViewType(position);

            // A recycled row is bound again like a new one, so its text and colours follow the
            // data.
            if (convertView == null)
                convertView = mInflater.inflate(R.layout.item_row, parent, false);
            ViewHolder holder = new ViewHolder();
            holder.textView = convertView.findViewById(R.id.text);
            holder.textView.setText(getText(position));

            // Colours are chosen only while a Bluetooth service is attached; otherwise the row
            // keeps whatever background its view already had.
            if (mBTService != null) {
                // White is the default; the checks below can only raise it to the selected or the
                // selected-changed colour.
                int backgroundColor = R.color.white;

                if(position == MBP_STRUCTS.rmu1Status.selectedRmu) {
                    backgroundColor = R.color.tableViewCellSelected;
                }

                // The change checks run only once both original snapshots exist, and compare them
                // with the working copies paramData and paramXlData.
                if (MBP_STRUCTS.rmu1Status.originalParamData != null && MBP_STRUCTS.rmu1Status.originalParamXlData != null) {
                    for (int i = 0; i < MBP_STRUCTS.rmu1Status.originalParamData.slot.length; i++) {
                        // Row 0 counts as changed when any slot differs from its original or
                        // slotMapSelect has changed; the first difference decides, so the loop
                        // breaks.
                        if (position == 0 && (MBP_STRUCTS.rmu1Status.originalParamData.slot[i].compareTo(MBP_STRUCTS.rmu1Status.paramData.slot[i]) != 0
                                || MBP_STRUCTS.rmu1Status.paramData.slotMapSelect != MBP_STRUCTS.rmu1Status.originalParamData.slotMapSelect)) {

                            backgroundColor = R.color.tableViewCellSelected;

                            if (position == MBP_STRUCTS.rmu1Status.selectedRmu) {
                                backgroundColor = R.color.tableViewCellSelectedChanged;
                            }

                            break;
                        }
                    }

                    // Row n (n from 1) is compared with paramXlData index n-1; for example
                    // position 2 checks every entry of slot[1] and channelMapSelect[1]. A changed
                    // row that is also selectedRmu gets tableViewCellSelectedChanged, otherwise
                    // tableViewCellSelected.
                    for (int i = 0; i < MBP_STRUCTS.rmu1Status.paramXlData.slot.length; i++) {

                        if (position == i + 1) {
                            for (int j = 0; j < MBP_STRUCTS.rmu1Status.paramXlData.slot[i].length; j++) {

                                if (MBP_STRUCTS.rmu1Status.paramXlData.slot[i][j].compareTo(MBP_STRUCTS.rmu1Status.originalParamXlData.slot[i][j]) != 0
                                        || MBP_STRUCTS.rmu1Status.paramXlData.channelMapSelect[i] != MBP_STRUCTS.rmu1Status.originalParamXlData.channelMapSelect[i]) {

                                    backgroundColor = R.color.tableViewCellSelected;

                                    if (position == MBP_STRUCTS.rmu1Status.selectedRmu) {
                                        backgroundColor = R.color.tableViewCellSelectedChanged;
                                    }
                                }
                            }
                        }

                    }
                }

                // getContext is null once the fragment is detached, so the colour is resolved only
                // while attached.
                if (getContext() != null)
                    convertView.setBackgroundColor(ContextCompat.getColor(getContext(), backgroundColor));
            }

            convertView.setTag(holder);

            return convertView;
        }
    }

    /**
     * OnItemClickListener and control logic
     * Set Selected RMU Value
     */
    @Override
    public void onItemClick(AdapterView<?> parent, final View view,
                            final int position, final long id) {
        if (mBTService == null) { // Not connected
            return;
        }

        // The position is stored as is: 0 stands for the row checked against paramData, and n ≥ 1
        // for paramXlData index n-1, the same mapping getView uses and SetTypeTableView relies on
        // through selectedRmu - 1.
        MBP_STRUCTS.rmu1Status.selectedRmu = position;

        if (getActivity() == null) {return;}
        // Popping the back stack returns to the screen that opened this list; without an activity
        // the choice is still kept.
        getActivity().getSupportFragmentManager().popBackStack();
    }

    @Override
    public void updateUI() {
        if (mBTService == null) { // Not connected
            return;
        }

        // The title is set only while connected, but before the adapter check, so it appears even
        // before the list exists.
        setTitle(getResources().getString(R.string.title_set_subrmu));

        if (mAdapter == null) { // Not ready.
            return;
        }

        // Reloading the titles also redraws the row colours from the current rmu1Status.
        mAdapter.updateData();
    }

}
