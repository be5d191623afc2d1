/*
 * Shows a single alert dialog with an optional title and message and an OK button, and sends the
 * ACTION_OKAYSCREEN_CLICK broadcast carrying both strings when OK is pressed. start adds the
 * dialog fragment to the constructor's FragmentManager under a fixed tag, and a later start call
 * finds that tag and returns without showing anything. The dialog fragment keeps the title and
 * message in fields, saves them in onSaveInstanceState and reads them back in onCreateDialog when
 * it is recreated.
 */
package com.draverel.RMU1config;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

/**
 * Shows a dialog with an OK button and broadcasts when it is pressed.
 */

class OkayScreen
{
    private static final String TAG = OkayScreen.class.getSimpleName();
    /**
     * Receivers register for this action; the intent carries the title and message as
     * com.draverel.EXTRA_TITLE and com.draverel.EXTRA_MESSAGE.
     */
    static final String ACTION_OKAYSCREEN_CLICK = "com.draverel.ACTION_OKAYSCREEN_CLICK";
    private static final String OKAYSCREEN_TAG = "kOkayScreenTag";
    private final FragmentManager mFragmentManager;

    OkayScreen(FragmentManager fragmentManager) {
        mFragmentManager = fragmentManager;
    }

    /**
     * Synchronized on this OkayScreen, so calls on one instance run one at a time. A call made
     * while a fragment with OKAYSCREEN_TAG is registered is dropped with a warning, so its title
     * and message are never shown.
     */
    synchronized void start(String szTitle, String szMessage)
    {
        OkayScreenDialogFragment okayScreenDialogFragment;

        // If this dialog is already displayed then just return
        if (mFragmentManager.findFragmentByTag(OKAYSCREEN_TAG) != null)
        {
            Log.w(TAG,"Busy screen already exists, returning");
            return;
        }

        // Initialize the OkayScreenDialogFragment
        okayScreenDialogFragment = OkayScreenDialogFragment.newInstance(szTitle, szMessage);
        mFragmentManager.beginTransaction().add(okayScreenDialogFragment, OKAYSCREEN_TAG).show(okayScreenDialogFragment).commit();

        Log.i(TAG,"Start OkayScreen, title = \"" + szTitle + "\", message = \"" + szMessage + "\"");
        // A null message is only logged; the dialog is still shown, just without a message line.
        if (szMessage == null)
            Log.d(TAG,"ERROR!");
    }

    @SuppressWarnings("CanBeFinal")
    public static class OkayScreenDialogFragment extends DialogFragment
    {
        private String mMessage;
        private String mTitle;

        /**
         * Title and message are set as fields, not as fragment arguments, so the saved instance
         * state is their only copy if the fragment is recreated.
         */
        public static OkayScreenDialogFragment newInstance(String title, String message)
        {
            OkayScreenDialogFragment f = new OkayScreenDialogFragment();
            f.mMessage = message;
            f.mTitle = title;
            return f;
        }

        @Override
        public void onSaveInstanceState(Bundle savedInstanceState) {
            super.onSaveInstanceState(savedInstanceState);

            // Bundle the configuration data
            savedInstanceState.putString("Message", mMessage);
            savedInstanceState.putString("Title", mTitle);
        }


        @SuppressWarnings("ConstantConditions")
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Check for an old configuration
            if (savedInstanceState != null) {
                // Restore the configuration data
                mMessage = savedInstanceState.getString("Message", "");
                mTitle = savedInstanceState.getString("Title", "");
            }
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            if (mMessage != null && !mMessage.isEmpty())
                builder.setMessage(mMessage);
            if (mTitle != null && !mTitle.isEmpty())
                builder.setTitle(mTitle);
            builder.setPositiveButton(R.string.ok, (dialog, id) -> {

                // The okay button was pressed, send a broadcast
                Intent intent = new Intent(ACTION_OKAYSCREEN_CLICK);
                intent.putExtra("com.draverel.EXTRA_TITLE", mTitle);
                intent.putExtra("com.draverel.EXTRA_MESSAGE", mMessage);
                // Once the fragment is detached there is no Context, and no broadcast is sent.
                if (getContext() != null) {
                    getContext().sendBroadcast(intent);
                }
            });
            // Create the AlertDialog object and return it
            return builder.create();
        }
    }
}
