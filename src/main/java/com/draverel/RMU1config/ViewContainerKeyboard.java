/*
 * Base for screens whose edit fields open a pop-up entry dialog instead of taking typing in place.
 * addClickListeners walks a layout and routes buttons, switches, check boxes, radio groups and
 * edit fields to this object. When an edit field gains focus, onFocusChange opens either the
 * access-code dialog or the numeric text dialog, titled by the subclass through getDialogTitle.
 * Saving hands the first entry to textChangedAction, then clears the keyboard and calls updateUI.
 * mDialog holds the dialog most recently built, and every dismissal runs clearKeyboard through
 * mOnDismissListener.
 */
package com.draverel.RMU1config;

import android.app.Dialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

public abstract class ViewContainerKeyboard extends ViewContainer implements View.OnFocusChangeListener {
    final private static String TAG = ViewContainerKeyboard.class.getSimpleName();
    /**
     * Set by both show methods and reset to null when their close or save buttons dismiss the
     * dialog.
     */
    protected Dialog mDialog;

    /**
     * Called after a save with the edited field and the first value of the dialog's results; the
     * subclass applies it.
     */
    public abstract void textChangedAction(View v, String data);

    /**
     * The exact title "Access Code" makes onFocusChange open the access-code dialog instead of the
     * numeric one.
     */
    public abstract String getDialogTitle(View v);

    /**
     * Switches and check boxes wired in addClickListeners land here, so subclasses handle every
     * control in onClick.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        onClick(buttonView);
    }

    /**
     * Passes the sub content frame to MBP_STRUCTS.hideKeyboardFrom, then moves focus to that
     * frame. The edit field therefore loses focus, and tapping it again raises onFocusChange once
     * more. Does nothing when the fragment has no activity or context.
     */
    public void clearKeyboard() {
        if (getActivity() == null || getContext() == null)
            return;
        MBP_STRUCTS.hideKeyboardFrom(getContext(), getActivity().findViewById(R.id.sub_content_frame));
        getActivity().findViewById(R.id.sub_content_frame).requestFocus();
    }

    /**
     * Shared by both dialogs, so closing, saving or backing out all end with the keyboard cleared.
     */
    DialogInterface.OnDismissListener mOnDismissListener = dialogInterface -> clearKeyboard();


    /**
     * Wires each direct child of the layout found by layoutOf. Buttons and image buttons get this
     * object as click listener, and switches and check boxes get it as checked-change listener. A
     * radio group gets a lambda that looks up its checked button in mRootView and passes it to
     * onClick. Edit fields get both a focus and a click listener. Any other ViewGroup is handled
     * by recursing with that child and its own id. Returns at once if layoutOf gives null.
     */
    @Override
    public  void addClickListeners(View root, int layoutId) {
        ViewGroup vg = layoutOf(root, layoutId);
        if( vg == null) return;
        for (int i = 0; i < vg.getChildCount(); i++) {

            View childView = vg.getChildAt(i);

            if (childView instanceof androidx.appcompat.widget.AppCompatButton) {
                childView.setOnClickListener(this);
            } else if (childView instanceof ImageButton) {
                childView.setOnClickListener(this);
            } else if (childView instanceof androidx.appcompat.widget.SwitchCompat) {
                ((androidx.appcompat.widget.SwitchCompat)childView).setOnCheckedChangeListener(this);
            } else if (childView instanceof androidx.appcompat.widget.AppCompatCheckBox) {
                ((androidx.appcompat.widget.AppCompatCheckBox)childView).setOnCheckedChangeListener(this);
            } else if (childView instanceof RadioGroup) {
                ((RadioGroup)childView).setOnCheckedChangeListener((group, checkedId) -> {
                    RadioButton rb = mRootView.findViewById(group.getCheckedRadioButtonId());
                    onClick(rb);
                });
            } else if (childView instanceof androidx.appcompat.widget.AppCompatEditText) {
                // Set a custom listener
                childView.setOnFocusChangeListener(this);
                // Taps reach the subclass's onClick; the entry dialog itself opens from
                // onFocusChange.
                childView.setOnClickListener(this);
            } else if (childView instanceof ViewGroup) {
                addClickListeners(childView, childView.getId());
            }
        }
    }

    /**
     * Opens a dialog only when a field gains focus while the fragment is attached and not being
     * removed. This keeps a field losing focus, or a screen being torn down, from popping up a
     * dialog.
     */
    @Override
    public void onFocusChange(final View v, boolean hasFocus) {

        if (!hasFocus) return;
        if (!isAdded()) return;
        if (isRemoving()) return;
        // The field titled "Access Code" gets the dash-formatting text dialog; showAccessDialog
        // ignores saveAndClose's return value and always dismisses.
        if ((v instanceof androidx.appcompat.widget.AppCompatEditText) && getDialogTitle(v).equals("Access Code")) {
            showAccessDialog(getDialogTitle(v), mOnDismissListener, new TextDialogInterface() {
                @Override
                public String sanitizeData(String data, int id) {
                    return data;
                }

                @Override
                public boolean saveAndClose(String[] data) {
                    textChangedAction(v, data[0]);
                    clearKeyboard();
                    updateUI();
                    return false;
                }

                @Override
                public void close() {

                }

            });
            Log.d(TAG, "showing access text dialog");
        } else if (v instanceof androidx.appcompat.widget.AppCompatEditText) {
            String title = getDialogTitle(v);
            // The dialog starts with the field's current text and places the cursor where the
            // field's selection ended, e.g. at 2 for "12.5" with the cursor after "12".
            String data = ((androidx.appcompat.widget.AppCompatEditText) v).getText().toString();
            int selectionPosition = ((androidx.appcompat.widget.AppCompatEditText) v).getSelectionEnd();
            showTextDialog(title, data, selectionPosition, mOnDismissListener, new TextDialogInterface() {
                @Override
                public String sanitizeData(String data, int id) {
                    return data;
                }

                @Override
                public boolean saveAndClose(String[] data) {
                    textChangedAction(v, data[0]);
                    clearKeyboard();
                    updateUI();
                    // Returning false makes showTextDialog dismiss the dialog, rather than keep it
                    // open with the sanitized values written back.
                    return false;
                }

                @Override
                public void close() {

                }

            });
            Log.d(TAG, "showing text dialog");

        }
    }

    /**
     * Single-field form. An empty label hides the label row; the edit field always shows.
     */
    public void showTextDialog(final String title, final String input, final int selectionPosition, final DialogInterface.OnDismissListener onDismissListener, final ViewContainerKeyboard.TextDialogInterface textDialogInterface) {
        // A single empty label hides the label row; the one field starts with the given input.
        String[] labels = new String[]{""};
        String[] entries = new String[]{input};

        showTextDialog(title, labels, entries, selectionPosition, onDismissListener, textDialogInterface);
    }


    /**
     * Moves an entry field's cursor, run through post so it happens after the text set just before
     * has been applied. The length check skips positions past the end of the text, which
     * setSelection would reject. For example, position 5 in a 3-character field leaves the cursor
     * where it is.
     */
    private static class TextEntrySetSelection implements Runnable {
        private final androidx.appcompat.widget.AppCompatEditText value;
        private final int selection;

        TextEntrySetSelection(final androidx.appcompat.widget.AppCompatEditText editText, final int selectionPosition) {
            this.value = editText;
            this.selection = selectionPosition;
        }

        @Override
        public void run() {
            if (value.length() >= selection) {
                value.setSelection(selection);
            }
        }
    }

    /**
     * Runs the text through sanitizeData on every focus change, gained or lost, and writes the
     * result back; the field's id is its index in the dialog.
     */
    private static class TextEntryOnFocusChangeListener implements View.OnFocusChangeListener {
        private final ViewContainerKeyboard.TextDialogInterface dialogInterface;

        TextEntryOnFocusChangeListener(final ViewContainerKeyboard.TextDialogInterface dialogInterface) {
            this.dialogInterface = dialogInterface;
        }

        @Override
        public void onFocusChange(final View view, final boolean hasFocus) {
            androidx.appcompat.widget.AppCompatEditText editText = (androidx.appcompat.widget.AppCompatEditText) view;
            editText.setText(dialogInterface.sanitizeData(editText.getText().toString(), view.getId()));
        }
    }


    /**
     * On an editor action, such as the keyboard's done key, the field's text is sanitized. When
     * the field is the last one, with id labels.length - 1, the save button is clicked; with three
     * fields, only id 2 saves. Returning false leaves the default action handling in place.
     */
    private static class TextEntryOnEditorActionListener implements TextView.OnEditorActionListener {
        private final ViewContainerKeyboard.TextDialogInterface dialogInterface;
        private final String[] labels;
        private final androidx.appcompat.widget.AppCompatButton saveAndCloseButton;

        TextEntryOnEditorActionListener(final ViewContainerKeyboard.TextDialogInterface dialogInterface, final String[] labels, final androidx.appcompat.widget.AppCompatButton saveAndCloseButton) {
            this.dialogInterface = dialogInterface;
            this.labels = labels;
            this.saveAndCloseButton = saveAndCloseButton;
        }

        @Override
        public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
            v.setText(dialogInterface.sanitizeData(v.getText().toString(), v.getId()));
            if (v.getId() == labels.length - 1) {
                saveAndCloseButton.callOnClick();
            }
            return false;
        }
    }

    /**
     * sanitizeData cleans one field's text by index, and saveAndClose receives all fields in label
     * order. In showTextDialog, saveAndClose returns true to keep the dialog open with the cleaned
     * values shown. close runs when the close button is pressed.
     */
    interface TextDialogInterface {
        String sanitizeData(String data, int id);

        boolean saveAndClose(String[] data);

        void close();
    }

    public void showTextDialog(final String title, final String[] fieldLabels, final String[] fieldEntries, final int selectionPosition,
                               final DialogInterface.OnDismissListener onDismissListener,
                               final ViewContainerKeyboard.TextDialogInterface dialogInterface) {
        // Each label needs exactly one entry; on a mismatch, or with no context, no dialog is
        // built.
        if (fieldLabels.length != fieldEntries.length) return;
        if (getContext() == null) return;

        mDialog = new Dialog(getContext());
        final Dialog dialog = mDialog;
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.textbox);
        final androidx.appcompat.widget.AppCompatTextView titleView = dialog.findViewById(R.id.textboxTitle);
        titleView.setText(title);
        final androidx.appcompat.widget.LinearLayoutCompat widgetHolder = dialog.findViewById(R.id.textEntryFrame);

        final androidx.appcompat.widget.AppCompatButton saveAndCloseButton = dialog.findViewById(R.id.saveAndCloseButton);

        final androidx.appcompat.widget.AppCompatButton closeButton = dialog.findViewById(R.id.closeButton);

        final LayoutInflater inflater = LayoutInflater.from(getContext());
        // Each field is a text_entry row. Its edit field takes the index k as view id, which is
        // how the save handler and the editor-action listener find and identify it later.
        for (int k = 0; k < fieldLabels.length; k++) {

            // Add the entry line to the frame
            final View entryLine = inflater.inflate(R.layout.text_entry, widgetHolder, false);

            final androidx.appcompat.widget.AppCompatTextView label = entryLine.findViewById(R.id.label);
            label.setVisibility(fieldLabels[k].isEmpty() ? View.GONE : View.VISIBLE);
            label.setText(fieldLabels[k]);

            final androidx.appcompat.widget.AppCompatEditText value = entryLine.findViewById(R.id.editText);
            // Every field shows, an empty one too, so it can be filled in.
            value.setVisibility(View.VISIBLE);
            value.setText(fieldEntries[k]);
            // Numeric keyboard that allows a sign and a decimal point.
            value.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            value.setId(k);
            value.setOnFocusChangeListener(new TextEntryOnFocusChangeListener(dialogInterface));
            value.setOnEditorActionListener(new TextEntryOnEditorActionListener(dialogInterface, fieldLabels, saveAndCloseButton));
            widgetHolder.addView(entryLine);


            // Only the first field gets the starting cursor position.
            if (k == 0) {
                value.post(new TextEntrySetSelection(value, selectionPosition));
            }
        }

        // Runs on dismissal by any route, including the dismiss calls in the button handlers
        // below.
        dialog.setOnDismissListener(onDismissListener);

        closeButton.setOnClickListener(v -> {
            dialogInterface.close();
            dialog.dismiss();
            mDialog = null;
        });
        // Collects every field by its index id, sanitized, in label order. A true result keeps the
        // dialog open and writes the cleaned values back into the fields; false dismisses it.
        saveAndCloseButton.setOnClickListener(v -> {
            final String[] results = new String[fieldLabels.length];
            for (int i = 0; i < fieldLabels.length; ++i) {
                final androidx.appcompat.widget.AppCompatEditText et = dialog.findViewById(i);
                results[i] = dialogInterface.sanitizeData(et.getText().toString(), i);
            }
            if (dialogInterface.saveAndClose(results)) {
                for (int i = 0; i < results.length; ++i) {
                    final androidx.appcompat.widget.AppCompatEditText et = dialog.findViewById(i);
                    if (et != null) {
                        et.setText(results[i]);
                    }
                }
            } else {
                dialog.dismiss();
                mDialog = null;
            }
        });

        // The dialog is only shown if it has a window, and the keyboard is forced visible so
        // typing can start at once.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            dialog.show();
        }
    }

    /**
     * Builds a one-field dialog for an access code. It has text input without suggestions, a hint
     * showing the dash-separated group layout, and a watcher that formats the code as it is typed.
     * Unlike showTextDialog, saving always dismisses whatever saveAndClose returns.
     */
    public void showAccessDialog(final String title,
                                 final DialogInterface.OnDismissListener onDismissListener,
                                 final ViewContainerKeyboard.TextDialogInterface dialogInterface) {
        String[] fieldLabels = new String[]{"Access Code"};

        if (getContext() == null) return;
        mDialog = new Dialog(getContext());
        final Dialog dialog = mDialog;
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.textbox);
        final androidx.appcompat.widget.AppCompatTextView titleView = dialog.findViewById(R.id.textboxTitle);
        titleView.setText(title);
        final androidx.appcompat.widget.LinearLayoutCompat widgetHolder = dialog.findViewById(R.id.textEntryFrame);

        final androidx.appcompat.widget.AppCompatButton saveAndCloseButton = dialog.findViewById(R.id.saveAndCloseButton);

        final androidx.appcompat.widget.AppCompatButton closeButton = dialog.findViewById(R.id.closeButton);


        final LayoutInflater inflater = LayoutInflater.from(getContext());
        for (int k = 0; k < fieldLabels.length; k++) {

            // Add the entry line to the frame
            final View entryLine = inflater.inflate(R.layout.text_entry, widgetHolder, false);

            final androidx.appcompat.widget.AppCompatTextView label = entryLine.findViewById(R.id.label);
            label.setVisibility(fieldLabels[k].isEmpty() ? View.GONE : View.VISIBLE);
            label.setText(fieldLabels[k]);

            final androidx.appcompat.widget.AppCompatEditText value = entryLine.findViewById(R.id.editText);

            value.setHint("VVVV-WW-XXXX-YYYYYYYY-ZZZZ");

            value.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            value.setId(k);
            value.setOnFocusChangeListener(new TextEntryOnFocusChangeListener(dialogInterface));
            value.setOnEditorActionListener(new TextEntryOnEditorActionListener(dialogInterface, fieldLabels, saveAndCloseButton));
            widgetHolder.addView(entryLine);


            // The cursor starts at position 0 of the empty field.
            value.post(new TextEntrySetSelection(value, 0));
            // Upper-cases the code and inserts or removes the dashes between groups while typing
            value.addTextChangedListener(new TextWatcher() {
                // Lengths of the groups after the first; the first group's length is the starting
                // value 4 of validFormatLength. Each step moves the boundary by a group length
                // plus its dash.
                int[] accessCodeFormat = new int[]{2, 4, 8, 4};
                // Length after the previous formatting, used to tell growth from deletion.
                int lastStrLength = 0;

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                // Walks the group boundaries at 4, 7, 12 and 21 characters, dashes included, up to
                // the text's length. If the text ends exactly on a boundary and has grown, a dash
                // is added, so typing "abcd" gives "ABCD-". If it has not grown, the last
                // character is dropped, so erasing the dash of "ABCD-" leaves "ABC".
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    CharSequence result = s.toString().toUpperCase();
                    int validFormatLength = 4;
                    for (int dashes : accessCodeFormat) {
                        if (validFormatLength > result.length()) break;
                        if (validFormatLength == result.length()) {
                            if (result.length() <= lastStrLength) {
                                result = result.subSequence(0, result.length() - 1);
                                break;
                            }
                            result = result + "-";
                        } else {
                            if (validFormatLength < result.length()) {
                                validFormatLength += dashes + 1;
                            }
                        }
                    }
                    lastStrLength = result.length();

                    // setText below re-enters this method. The reformatted text then equals
                    // itself, so this return ends the recursion.
                    if (result.equals(s.toString())) return;

                    value.setText(result);
                    // Puts the cursor back at the end of the formatted text, after any inserted
                    // dash.
                    value.post(new TextEntrySetSelection(value, lastStrLength));
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        }

        dialog.setOnDismissListener(onDismissListener);

        closeButton.setOnClickListener(v -> {
            dialogInterface.close();
            dialog.dismiss();
            mDialog = null;
        });
        // Collects fields the same way as showTextDialog, but dismisses whatever saveAndClose
        // returns.
        saveAndCloseButton.setOnClickListener(v -> {
            final String[] results = new String[fieldLabels.length];
            for (int i = 0; i < fieldLabels.length; ++i) {
                final androidx.appcompat.widget.AppCompatEditText et = dialog.findViewById(i);
                results[i] = dialogInterface.sanitizeData(et.getText().toString(), i);
            }
            dialogInterface.saveAndClose(results);
            dialog.dismiss();
            mDialog = null;

        });

        if (dialog.getWindow() != null) {
            dialog.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            dialog.show();
        }
    }
}
