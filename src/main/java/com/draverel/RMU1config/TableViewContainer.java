/*
 * Abstract ListFragment base for list screens. It keeps the Bluetooth service handed over through
 * onBtServiceConnected, and inflates default_list_view as the layout. On every resume it copies
 * the busy, okay and yes/no screens from the hosting NavMenu before calling the subclass's
 * updateUI. Subclasses supply updateUI and onItemClick and use setTitle to write the toolbar
 * title; the two receiver callbacks do nothing unless overridden.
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

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

/**
 * Container for TableView
 */
public abstract class TableViewContainer extends ListFragment implements BluetoothFragmentInterface,
        AdapterView.OnItemClickListener {
    private static final String TAG = "TableViewContainer";

    /**
     * Null until onBtServiceConnected runs; subclasses treat null as not connected.
     */
    protected BTService mBTService;

    public TableViewContainer() {
        Log.d(TAG, "New TableViewContainer View");
    }

    /**
     * Store the connected Bluetooth service
     */
    @Override
    public void onBtServiceConnected(BTService btService) {
        mBTService = btService;
    }

    // Updates are ignored by default
    @Override
    public void mMbpUpdateReceiver(Context context, Intent intent){ }
    @Override
    public void mGattUpdateReceiver(Context context, Intent intent){ }

    /**
     * Receiver interface to update processes when the view is displayed
     */
    @Override
    public abstract void updateUI();

    /**
     * Set the title of the toolbar
     */
    public void setTitle(int titleID) {
        // getString needs the fragment attached to an activity, so a detached fragment leaves the
        // title unchanged.
        if (isAdded()){
            setTitle(getString(titleID));
        }
    }

    /**
     * Set the Toolbar title for the active view
     */
    public void setTitle(String title){
        FragmentActivity fragmentActivity = getActivity();

        if (fragmentActivity == null){
            Log.e(TAG, "setTitle() activity == null");
            return;
        }

        // The activity layout must contain a Toolbar with id toolbar, since the result is used
        // without a null check.
        Toolbar toolbar = fragmentActivity.findViewById(R.id.toolbar);
        toolbar.setTitle(title);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle){
        super.onSaveInstanceState(bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.default_list_view, container, false);
    }

    /**
     * These screens belong to the activity and are refreshed in onResume; they stay null before
     * the first resume.
     */
    public BusyScreen busyScreen;
    public OkayScreen okayScreen;
    public YesNoScreen yesNoScreen;

    @Override
    public void onResume(){
        super.onResume();
        if (getActivity() != null) {
            // The host activity must be a NavMenu; any other host throws ClassCastException here.
            busyScreen = ((NavMenu) getActivity()).busyScreen;
            okayScreen = ((NavMenu) getActivity()).okayScreen;
            yesNoScreen = ((NavMenu) getActivity()).yesNoScreen;
        }
        // updateUI runs after super.onResume and after the screen fields are set, so subclasses
        // can use them there.
        updateUI();
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    /**
     * OnItemClickListener and control logic
     */
    @Override
    public abstract void onItemClick(AdapterView<?> parent, final View view,
                            final int position, final long id);
}
