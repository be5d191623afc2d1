/*
 * Runs a screen of RMU1 maintenance commands through mBTService.mMbp: reboot, test transmission,
 * clock set and radio enable each open a yes/no dialog first, and onSelected matches the returned
 * title to choose the request. mMbpUpdateReceiver follows a reboot with a chain of reconnect pings
 * that ends in a parameter read or a no-RMU1 broadcast. The capacitive-detect button opens a
 * calibration dialog that unpacks one register byte into four fields, reads light levels, edits a
 * threshold and packs the fields back before writing. The access code field either toggles
 * super-user mode on a fixed code or turns a 22-character hex code into 11 bytes for activation.
 * updateUI refreshes the buttons and, while mDialog is set, the dialog's readings.
 */
package com.draverel.RMU1config;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Implements YesNoScreenListener so that the answers to the confirmations opened in onClick come
 * back through onSelected.
 */
public class RMU1Commands
        extends
        ViewContainerKeyboard
        implements
        YesNoScreen.YesNoScreenDialogFragment.YesNoScreenListener {

    private final static String TAG = "RMU1Commands";
    private AppCompatButton rebootBtn;
    private AppCompatButton testTransmissionBtn;
    private AppCompatButton setRmu1ClockBtn;
    private AppCompatButton radioPowerBtn;
    private AppCompatButton capDetectCalibrationBtn;
    private AppCompatEditText accessCodeEditText;
    /**
     * Calibration dialog state, decoded from rmu1Status.capParam.capLedDriveLevel each time the
     * dialog opens and packed back when levels are read or the settings are saved, so these
     * starting values are replaced on every opening.
     */
    byte proxSensor = 1;
    byte proxSensitivity = 1;
    byte proxAdcGain = 2;
    byte driveLevel = 4;
    /**
     * Threshold held in a short, so entries above 32767 are stored wrapped and are shown through
     * MBP_STRUCTS.unsigned.
     */
    short proximity = 0;

    public RMU1Commands() {
        Log.d(TAG, "RMU1 Commands View");
    }

    public static RMU1Commands newInstance() {
        return new RMU1Commands();
    }

    @Override
    public final String getTAG(){
        return TAG;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mRootView = inflater.inflate(R.layout.commands_view, container, false);
        // onClick tells the buttons apart by comparing the clicked view with these fields, so they
        // must be filled before any click arrives.
        rebootBtn = mRootView.findViewById(R.id.rebootBtn);
        testTransmissionBtn = mRootView.findViewById(R.id.testTransmissionBtn);
        setRmu1ClockBtn = mRootView.findViewById(R.id.setRmu1ClockBtn);
        capDetectCalibrationBtn = mRootView.findViewById(R.id.capDetectCalBtn);
        accessCodeEditText = mRootView.findViewById(R.id.accessCode);
        radioPowerBtn = mRootView.findViewById(R.id.enableRadioBtn);

        addClickListeners(mRootView, R.id.commands_view);

        return mRootView;
    }

    @Override
    public void mMbpUpdateReceiver(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null)
            return;
        // Only the new-values action is handled, and within it only three message strings; any
        // other intent is ignored.
        switch (action) {

            case "com.draverel.mbp.ACTION_MBP_NEW_VALUES":
                String message_string = intent.getStringExtra("com.draverel.EXTRA_MESSAGE");
                if (message_string == null)
                    break;
                switch (message_string) {

                    case "com.draverel.mbp.MBP_REBOOTED":
                        // Proceed to ping and attempt reconnect to RMU-1
                        pingTries = 0;
                        // The reconnect chain runs off the UI thread, and the retry counter is
                        // reset first so the new chain gets its full count of attempts.
                        AsyncTask.execute(getReconnectTask());
                        break;
                    case "com.draverel.mbp.MBP_READ_PARAMS":
                        // Received RMU-1 params
                        BusyScreen.stop();
                        break;
                    // After a parameter write completes, the same generic request 10 that the
                    // reboot confirmation sends is issued.
                    case "com.draverel.mbp.MBP_WRITE_PARAMS":
                        // Committed RMU-1 params, save them now
                        mBTService.mMbp.SendWaitGenericTask((byte) 10);
                        break;
                }
				
            default:
                break;
        }
    }

    int pingTries;
    /**
     * Returns a fresh Runnable for each attempt. If the first send fails, the error is reported
     * and no retry follows. A reply to the ping starts StartReadParamData, whose result arrives as
     * MBP_READ_PARAMS and stops the busy screen.
     */
    public Runnable getReconnectTask() {
        return () -> {
            if (mBTService.mMbp.SendGeneric((byte) 0, mBTService.mMbp.RMU1Device) != Mbp.MbpError.Success) {
                MBP_STRUCTS.SendError(getContext(), "Unable to connect with the RMU1");
            } else {
                // Waits up to 500 ms for a reply to the ping. Each miss schedules another attempt,
                // and pingTries counts them. At 60 the attempts end, with the no-RMU1 broadcast
                // while the screen is attached, so the count must be reset before a new reconnect
                // sequence starts.
                if (mBTService.mMbp.MessageWait((byte) -128, 500, mBTService.mMbp.RMU1Device) != Mbp.MbpError.Success) {
                    BusyScreen.update("Contacting the RMU1", 2);
                    // With pingTries starting at 0, the attempts made at counts 0 through 59 each
                    // schedule another one, and the attempt at count 60 stops, so at most 61 pings
                    // go out.
                    if (pingTries == 60) {
                        if (getContext() != null)
                            MBP_STRUCTS.SendBroadcast(getContext(), "com.draverel.mbp.ACTION_MBP_NO_RMU1");
                    } else {
                        pingTries++;
                        AsyncTask.execute(getReconnectTask());
                    }
                } else {
                    mBTService.mMbp.StartReadParamData();
                }
            }
        };
    }

    @Override
    public void onClick(View v) {

        // Without the service, clicks do nothing, because every command needs mBTService.mMbp.
        if (mBTService == null)
            return;

        if (v == rebootBtn) {
            // The dialog title, taken from getDialogTitle, is the key that onSelected compares to
            // decide which command was confirmed.
            yesNoScreen.start(getDialogTitle(0), "Are you sure you want to reboot the RMU1?");
        }

        if (v == testTransmissionBtn) {
            yesNoScreen.start(getDialogTitle(1), "Are you sure you want to send a test transmission?");
        }

        if (v == setRmu1ClockBtn) {

            // The time is read here only to show it in the question; the clock is set later in
            // onSelected through SendSetRtc, after confirmation.
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            long unixTimeMs = calendar.getTimeInMillis();

            // MBP_STRUCTS.dateFormat is shared, so its zone is set to UTC here to match the UTC
            // timestamp before it is formatted.
            MBP_STRUCTS.dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            String text = String.format(Locale.ENGLISH, "Are you sure you want to set the RMU1 clock to %s?",
                    MBP_STRUCTS.dateFormat.format(unixTimeMs));

            yesNoScreen.start(getDialogTitle(2), text);
        }

        if (v == radioPowerBtn) {
            yesNoScreen.start(getDialogTitle(4), "Are you sure you want to enable the radio on the RMU1?");
        }
        if (v == capDetectCalibrationBtn && getContext() != null) {
            final Dialog dialog = new Dialog(getContext());
            // Setting mDialog lets updateUI fill in the dialog's readings; every close path clears
            // it again.
            mDialog = dialog;
            mBTService.mMbp.ReadCapDetect();
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.cap_detect_calibration);

            LinearLayoutCompat linearLayout = dialog.findViewById(R.id.capDetectEntryFrame);

            // Inflate the cap_detect_calibration layout into the dialog view.
            View view = LayoutInflater.from(getContext()).inflate(R.layout.cap_detect_calibration, linearLayout, false);

            AppCompatButton okayBtn = view.findViewById(R.id.okayButton);
            AppCompatButton cancelBtn = view.findViewById(R.id.closeButton);
            AppCompatButton updateButton = view.findViewById(R.id.updateReadingsBtn);
            AppCompatEditText prox = view.findViewById(R.id.proximityThreshold);
            AppCompatButton autoButton = view.findViewById(R.id.autoSetThreshold);

            driveLevel = (byte) 0;
            // Unpacks the register, for example 0xA3: low nibble 3 gives driveLevel 2, bit 7 gives
            // proxSensor 1, bit 6 gives proxSensitivity 0, and bits 5-4 give proxAdcGain 2. A low
            // nibble of 0 reads as level 0.
            if ((rmu1Status.capParam.capLedDriveLevel & 0x0F) != 0)
                driveLevel = (byte) ((rmu1Status.capParam.capLedDriveLevel & 0x0F) - 1);
            proxSensor = (byte) ((rmu1Status.capParam.capLedDriveLevel & 0x80) != 0 ? 1 : 0);
            proxSensitivity = (byte) ((rmu1Status.capParam.capLedDriveLevel & 0x40) != 0 ? 1 : 0);
            proxAdcGain = (byte) ((rmu1Status.capParam.capLedDriveLevel & 0x30) >> 4);
            proximity = rmu1Status.capParam.capDetectThreshold;

            updateButton.setOnClickListener(view1 -> {
                // Packs the fields back into the register. From the values above, 0x80 | 0x20 |
                // (2+1) gives 0xA3 again, while level 0 is written as 1. A failed light-level read
                // closes the dialog.
                byte capReg = (byte) (((proxSensor != 0 ? 0x80 : 0) | (proxSensitivity != 0 ? 0x40 : 0) | ((proxAdcGain << 4) & 0x30) | ((driveLevel + 1))));
                if (mBTService.mMbp.GetLightLevels(capReg) != Mbp.MbpError.Success) {
                    MBP_STRUCTS.SendError(getContext(), "Unable to get Light Levels");
                    dialog.dismiss();
                    mDialog = null;
                }
                updateUI();
            });
            autoButton.setOnClickListener(view1 -> {
                byte capReg = (byte) (((proxSensor != 0 ? 0x80 : 0) | (proxSensitivity != 0 ? 0x40 : 0) | ((proxAdcGain << 4) & 0x30) | ((driveLevel + 1))));

                if (mBTService.mMbp.GetLightLevels(capReg) != Mbp.MbpError.Success) {
                    MBP_STRUCTS.SendError(getContext(), "Unable to get Light Levels");
                    dialog.dismiss();
                    mDialog = null;
                    updateUI();
                }
                // Set the proximity to 100 above current
                proximity = (short) (MBP_STRUCTS.unsigned(rmu1Status.proximityLevel) < 65435 ? rmu1Status.proximityLevel + 100 : 65534);
                updateUI();
            });
            okayBtn.setOnClickListener(view1 -> {
                prox.clearFocus();
                prox.requestFocus();

                // The packed register and threshold are stored in rmu1Status before WriteCapDetect
                // sends them, then read back. The dialog closes whether or not either call
                // succeeds.
                rmu1Status.capParam.capLedDriveLevel = (byte) (((proxSensor != 0 ? 0x80 : 0) | (proxSensitivity != 0 ? 0x40 : 0) | ((proxAdcGain << 4) & 0x30) | ((driveLevel + 1))));
                rmu1Status.capParam.capDetectThreshold = proximity;

                if (mBTService.mMbp.WriteCapDetect() != Mbp.MbpError.Success) {
                    MBP_STRUCTS.SendError(getContext(), "Unable to write Cap Detect Parameters");
                }
                if (mBTService.mMbp.ReadCapDetect() != Mbp.MbpError.Success) {
                    MBP_STRUCTS.SendError(getContext(), "Unable to read Cap Detect Parameters");
                }
                dialog.dismiss();
                mDialog = null;
                updateUI();
            });
            // Cancel discards the edits without writing; the fields keep them only until the next
            // opening decodes capParam again.
            cancelBtn.setOnClickListener((View v1) -> {
                clearKeyboard();
                dialog.dismiss();
                mDialog = null;
                updateUI();
            });

            prox.setOnFocusChangeListener((View v1, boolean hasFocus) -> {
                try {
                    // Runs on both gaining and losing focus. The okay handler clears and then
                    // requests focus on this field first, so a typed value is parsed before it is
                    // written, whether or not the field still has the focus.
                    int value = Integer.parseInt(((AppCompatEditText) v1).getText().toString());
                    // Clamps to 0..65535, for example -5 becomes 0 and 70000 becomes 65535. The
                    // updateUI call below then writes the clamped value back into the field.
                    if (value < 0)
                        value = 0;
                    proximity = (short) (value > 65535 ? 65535 : value);
                } catch (NumberFormatException e) {
                    // Keep the previous threshold when the entry is not a number
                }
                if (!hasFocus) {
                    clearKeyboard();
                }
                updateUI();
            });
            /* ************************** */
            /* EVENT SECTION FINISHES HERE */
            /* ************************** */
            dialog.setContentView(view);
            // When dialog is displayed, hide the on-screen keyboard - we don't want it every time.
            dialog.setOnShowListener((DialogInterface dialogInterface) -> MBP_STRUCTS.hideKeyboardFrom(getContext(), view));
            // Add some details to the window
            if (dialog.getWindow() != null) {
                // The dialog is shown only when it has a window, and updateUI below then fills its
                // readings.
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                dialog.show();
            }
            updateUI();
        }

    }

    @Override
    public void updateUI() {
        setTitle(R.string.title_RMU1_commands);
        if (mBTService == null)
            return;

        // Disable operations if not connected
        enableControls(mBTService.isConnected());

        // Calibration is allowed only while connected and only when isRmu1Sub is false.
        capDetectCalibrationBtn.setEnabled(mBTService.isConnected() && !rmu1Status.isRmu1Sub());
        // The radio-enable button appears only in super-user mode, which the access code field
        // toggles.
        radioPowerBtn.setVisibility(rmu1Status.superUserMode ? View.VISIBLE : View.GONE);
        // Dialog readings are shown unsigned, so values above 32767 do not appear negative.
        if (mDialog != null) {
            ((AppCompatTextView) mDialog.findViewById(R.id.ambientVisibleReading)).setText(String.format(Locale.ENGLISH, "%d", MBP_STRUCTS.unsigned(rmu1Status.ambientLevel)));
            ((AppCompatTextView) mDialog.findViewById(R.id.ambientIrReading)).setText(String.format(Locale.ENGLISH, "%d", MBP_STRUCTS.unsigned(rmu1Status.ambientIrLevel)));
            ((AppCompatTextView) mDialog.findViewById(R.id.proximityReading)).setText(String.format(Locale.ENGLISH, "%d", MBP_STRUCTS.unsigned(rmu1Status.proximityLevel)));
            ((AppCompatEditText) mDialog.findViewById(R.id.proximityThreshold)).setText(String.format(Locale.ENGLISH, "%d", MBP_STRUCTS.unsigned(proximity)));
        }
    }

    @Override
    public void onSelected(boolean isOK, String title) {
        // A "no" answer sends nothing and only refreshes the screen.
        if (isOK) {
            if (getDialogTitle(0).equals(title)) {
                mBTService.mMbp.SendWaitGenericTask((byte) 10);
            } else if (getDialogTitle(1).equals(title)) {
                mBTService.mMbp.SendWaitGenericTask((byte) 32);
                okayScreen.start("Success", "Sent test transmission successfully.");
            } else if (getDialogTitle(2).equals(title)) {
                // The clock is set through SendSetRtc, followed by generic request 22.
                mBTService.mMbp.SendSetRtc();
                mBTService.mMbp.SendWaitGenericTask((byte) 22);
                okayScreen.start("Success", "Set RMU1 Clock.");
            } else if (getDialogTitle(4).equals(title)) {
                mBTService.mMbp.EnableRadio(true);
                okayScreen.start("Success", "Radio power on request submitted to RMU1.");
            }
        }
        updateUI();
    }

    /**
     * These strings serve both as dialog titles and as keys in onSelected; an unknown index
     * returns an empty string, which matches no branch there.
     */
    public String getDialogTitle(int button) {
        switch (button) {
            case 0:
                return "Reboot";
            case 1:
                return "Test Transmission";
            case 2:
                return "Set RMU1 Clock";
            case 3:
                return "Cap Detect Calibration";
            case 4:
                return "Enable Radio Power";
        }
        return "";
    }

    @Override
    public String getDialogTitle(View button) {
        // Only the access code edit text gets a title; every other view gets an empty string.
        if (!(button instanceof AppCompatEditText))
            return "";
        if (button.getId() == R.id.accessCode) {
            return "Access Code";
        }
        return "";
    }

    @Override
    public void textChangedAction(View v, String string) {

        if (mBTService == null)
            return;

        if (v == accessCodeEditText) {
            String text2 = string.toUpperCase().replace("-","").replace("O","0").replace("I","1");
            byte[] code = text2.getBytes();
            // Entering the fixed code toggles super-user mode, reports the new state and
            // broadcasts a save request, then returns without treating the entry as an activation
            // code.
            if (text2.equals("2912770") && getContext() != null) {
                Log.i(TAG, "Super User mode " + (rmu1Status.superUserMode? "Enabled" : "Disabled") + "!");
                rmu1Status.superUserMode = !rmu1Status.superUserMode;
                okayScreen.start("Super User Mode", "Super User Mode " + (!rmu1Status.superUserMode? "Disabled" : "Enabled") + "\nRe-enter the magic code to change it.");
                MBP_STRUCTS.SendBroadcast(getContext(), "com.draverel.mbp.ACTION_MBP_SAVE");
                mDialog = null;
                return;
            } else {
                // Any other entry is cleared from the field before it is checked.
                accessCodeEditText.setText("");
            }
            // Check length of the code
            if (code.length != 22) {
                // Without dashes the VVVV-WW-XXXX-YYYYYYYY-ZZZZ format has 4+2+4+8+4 = 22
                // characters. An empty entry returns without a message, and any other wrong length
                // shows the format.
                if (code.length != 0) {
                    okayScreen.start("Invalid RMU1 Activation Code","RMU1 activation code incorrect!\n\nFormat should be VVVV-WW-XXXX-YYYYYYYY-ZZZZ");
                }
                mDialog = null;
                return;
            }

            // Check content of the string
            for (byte b : code) {
                // One byte outside the allowed set rejects the whole code.
                if (!isHexDigit(b)) {
                    okayScreen.start("Invalid RMU1 Activation Code","RMU1 activation code incorrect!\n\nFormat should be VVVV-WW-XXXX-YYYYYYYY-ZZZZ and only contain 0-9 and A-F characters.");
                    mDialog = null;
                    return;
                }
            }

            // Convert code to byte array
            byte[] value = new byte[11];
            // Each pair of hex characters becomes one byte, for example "0A" gives 10, so the 22
            // characters fill the 11 bytes.
            for (int i = 0; i < 11; i++) {
                value[i] = (byte) Long.parseLong(text2.substring(2 * i, 2 * i + 2), 16);
            }
            Log.d(TAG, "access code entered");

            // If checks successful - try to set the License
            mBTService.mMbp.SendActivationCode(okayScreen, value);

        }
        // Any edit, including one from a view other than the access code field, ends by clearing
        // mDialog and refreshing the screen.
        mDialog = null;
        updateUI();
    }

    /**
     * Returns true only when the byte equals one of the sixteen table entries. The error message
     * describes the allowed set as 0-9 and A-F, and the earlier uppercasing lets lowercase entries
     * pass.
     */
    private boolean isHexDigit(byte b) {
        byte[] hexValues = new byte[]{0x30, 0x31, 0x32, 0x33, 0x34, 0x35, 0x36, 0x37, 0x38, 0x39, 0x41, 0x42, 0x43, 0x44, 0x45, 0x46,};
        for (int i = 0; i < 16; i++) {
            if (hexValues[i] == b) {
                return true;
            }
        }
        return false;
    }
}
