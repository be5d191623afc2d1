/*
 * Shows a yes/no question as a DialogFragment and reports the answer to the hosting activity.
 * start creates the fragment with a title and message and commits it through the given
 * FragmentManager. The fragment builds an AlertDialog whose buttons call the activity's
 * YesNoScreenListener.onSelected with the answer and the title. Title and message are kept in the
 * saved state, so a recreated fragment rebuilds the same dialog.
 */
package com.draverel.RMU1config;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

class YesNoScreen {

    private final static String TAG = YesNoScreen.class.getSimpleName();

    private final FragmentManager mFragmentManager;

        YesNoScreen(FragmentManager fragmentManager) {
            mFragmentManager = fragmentManager;
        }

        public void start(String title, String message) {
            YesNoScreenDialogFragment dialog = YesNoScreenDialogFragment.newInstance(title, message);

            // Adds the fragment under TAG and shows it in one commit.
            mFragmentManager.beginTransaction()
                    .add(dialog, TAG)
                    .show(dialog)
                    .commit();
            Log.i(TAG, "Start YesNoScreen, title = \"" + title + "\", message = \"" + message + "\"");
        }

        public static class YesNoScreenDialogFragment extends DialogFragment {
            private String mMessage;

            private String mTitle;



            public static YesNoScreenDialogFragment newInstance (String title, String message) {
                YesNoScreenDialogFragment dialog = new YesNoScreenDialogFragment();
                dialog.mMessage = message;
                dialog.mTitle = title;

                return dialog;
            }

            /**
             * Fields set by newInstance are lost when the fragment is recreated, so they are
             * stored here.
             */
            @Override
            public void onSaveInstanceState(Bundle outState) {
                super.onSaveInstanceState(outState);
                outState.putString("Message", mMessage);
                outState.putString("Title", mTitle);
            }

            @Override
            public Dialog onCreateDialog(Bundle savedInstanceState) {

                // retrieve saved state
                if (savedInstanceState != null) {
                    mMessage = savedInstanceState.getString("Message", "");
                    mTitle = savedInstanceState.getString("Title", "");
                }

                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
                // An empty message or title is left out of the dialog.
                if (!mMessage.isEmpty()) dialogBuilder.setMessage(mMessage);
                if (!mTitle.isEmpty()) dialogBuilder.setTitle(mTitle);

                // Both buttons cast the activity to YesNoScreenListener, so the host must
                // implement it. The title is passed back so that one handler can tell questions
                // apart.
                if (getActivity() != null) {
                    dialogBuilder.setPositiveButton(R.string.yes, (dialog, which) ->
                           ((YesNoScreenListener) getActivity()).onSelected(true, mTitle));
                    dialogBuilder.setNegativeButton(R.string.no, (dialog, which) ->
                            ((YesNoScreenListener) getActivity()).onSelected(false, mTitle));
                }
                return dialogBuilder.create();
            }
            public interface YesNoScreenListener {
                void onSelected(boolean value, String title);
            }
        }
}
