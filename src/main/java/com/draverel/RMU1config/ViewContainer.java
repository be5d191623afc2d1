/*
 * Abstract Fragment base for form screens built from buttons, switches, check boxes and radio
 * groups. It holds the Bluetooth service given by onBtServiceConnected and the shared rmu1Status
 * object. addClickListeners routes the controls under a layout to one onClick, and enableControls
 * enables or disables all leaf controls. Subclasses must set mRootView in onCreateView before
 * these helpers, the radio callback or setTitle(int) use it. Each resume copies the NavMenu
 * screens and then calls updateUI.
 */
package com.draverel.RMU1config;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioGroup;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

/**
 * Base fragment defining generic container functions
 */
public abstract class ViewContainer extends Fragment implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener, BluetoothFragmentInterface {
    private static final String TAG = "ViewContainer";

    protected View mRootView;
    protected BTService mBTService;
    /**
     * The reference to MBP_STRUCTS.rmu1Status is captured at construction, so it points to the
     * same object only as long as that static field is not reassigned.
     */
    protected Rmu1Status rmu1Status;

    public ViewContainer(){
        rmu1Status = MBP_STRUCTS.rmu1Status;
    }

    @Override
    public void onBtServiceConnected(BTService btService) {
        mBTService = btService;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // Switches and check boxes report through onClick like buttons, so a subclass reads
        // isChecked from the view; this also fires when setChecked changes the state from code.
        onClick(compoundButton);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle){
        super.onSaveInstanceState(bundle);
    }

    @Override
    public abstract View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    /**
     * Taken from the NavMenu activity in onResume; null before the first resume.
     */
    public BusyScreen busyScreen;
    public OkayScreen okayScreen;
    public YesNoScreen yesNoScreen;

    @Override
    public void onResume(){
        super.onResume();
        if (getActivity() != null) {
            // The host activity must be a NavMenu, or the cast throws ClassCastException.
            busyScreen = ((NavMenu) getActivity()).busyScreen;
            okayScreen = ((NavMenu) getActivity()).okayScreen;
            yesNoScreen = ((NavMenu) getActivity()).yesNoScreen;
        }
        updateUI();
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    public abstract void onClick(View view);

    /** The group with the id, the view itself when it has that id: findViewById(NO_ID) finds nothing. */
    static ViewGroup layoutOf(View view, int viewId){
        return view.getId() == viewId ? (ViewGroup) view : view.findViewById(viewId);
    }

    /**
     * Walks the children of the layout with viewId (or of view itself when it has that id) and
     * points each control at this fragment; other leaf views get no listener.
     */
    public void addClickListeners(View view, int viewId){
        ViewGroup layout = layoutOf(view, viewId);

        if (layout == null) {
            return;
        }

        for(int i = 0; i < layout.getChildCount(); i++){
            View child = layout.getChildAt(i);

            // RadioGroup is tested before the general ViewGroup case because it is itself a
            // ViewGroup. A cleared group reports id -1 (View.NO_ID), which finds nothing, so
            // onClick then receives null.
            if (child instanceof AppCompatButton) {
                child.setOnClickListener(this);
            } else if (child instanceof SwitchCompat){
                ((SwitchCompat) child).setOnCheckedChangeListener(this);
            } else if (child instanceof AppCompatCheckBox){
                ((AppCompatCheckBox) child).setOnCheckedChangeListener(this);
            } else if (child instanceof RadioGroup) {
                ((RadioGroup)child).setOnCheckedChangeListener((radioGroup, checkedId) -> onClick(mRootView.findViewById(radioGroup.getCheckedRadioButtonId())));
            }else if (child instanceof ViewGroup) {
                // Nested layouts, with or without an id, are searched in turn.
                addClickListeners(child, child.getId());
            }
        }
    }

    public void enableControls(final boolean enabled) {
        // Starts at mRootView, which layoutOf returns itself because the ids match; it must
        // already be set and be a ViewGroup.
        enableControls(mRootView, mRootView.getId(), enabled);
    }

    /**
     * Only leaf views get setEnabled; groups are descended into but keep their own enabled state,
     * so a RadioGroup's buttons change one by one.
     */
    private void enableControls(View view, int viewId, final boolean enabled) {
        ViewGroup layout = layoutOf(view, viewId);

        if (layout == null) {
            return;
        }

        for(int i = 0; i < layout.getChildCount(); i++){
            View child = layout.getChildAt(i);

            if (child instanceof ViewGroup) {
                enableControls(child, child.getId(), enabled);
            }
            else {
                child.setEnabled(enabled);
            }
        }
    }

    /**
     * Receiver interface to update processes when the view is displayed
     */
    @Override
    public abstract void updateUI();

    /**
     * Set the title of the toolbar
     */
    public void setTitle(int titleID) {
        // After the title is set, focus moves to sub_content_frame when the root layout has one;
        // mRootView must be non-null here.
        if (isAdded()){
            setTitle(getString(titleID));

            View subContentFrame = mRootView.findViewById(R.id.sub_content_frame);
            if (subContentFrame != null) {
                subContentFrame.requestFocus();
            }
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

        Toolbar toolbar = fragmentActivity.findViewById(R.id.toolbar);
        toolbar.setTitle(title);
    }

    @Override
    public void mMbpUpdateReceiver(Context context, Intent intent){
    }

    @Override
    public void mGattUpdateReceiver(Context context, Intent intent){
    }
}
