package com.draverel.RMU1config;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import java.util.TimerTask;

/**
 * This will show a modal dialog to display the amount of time remaining in a read or write.
 * Note this is a singleton class which is always available.  Before the activity goes away pause()
 * should be called. Once the activity returns or is attached to the proper class then
 * configure() should be called.
 */

/* package */ class BusyScreen
{
    private static final BusyScreen INSTANCE = new BusyScreen();
    private static final String TAG = BusyScreen.class.getSimpleName();
    private static final String BUSYSCREEN_TAG = "kBusyScreenTag";
    private static final int PROGRESS_MAX = 100; // TODO: Set this better? 1000 or even 10000 would be better suited?

    private FragmentManager mFragmentManager;
    private Handler mTimeoutHandler;
    private Context mContext;

    private BusyScreen() {}

    static BusyScreen getInstance() { return INSTANCE; }

    /**
     * Shared timeout task, posted on mTimeoutHandler; it calls stop(), which only closes the
     * dialog once its alarm has passed.
     */
    final private TimerTask mBusyScreenTimeout = new TimerTask()
    {
        @Override
        public void run()
        {
            Log.d(TAG, "mBusyScreenTimeout");
            stop();
        }
    };

    public static class BusyScreenDialogFragment extends DialogFragment
    {
        private String mMessage;
        public ProgressDialog mBusyScreen;
        public long mAlarm;
        public boolean spinnerStyle;

       static BusyScreenDialogFragment newInstance(String message, long alarm, boolean spinnerStyle)
        {
            BusyScreenDialogFragment dialogFragment = new BusyScreenDialogFragment();
            // A null message leaves mMessage null, so the dialog opens with no text.
            if (message != null)    // Because message can be null in update()
            {
                dialogFragment.mMessage = message;
            }

            dialogFragment.mAlarm = alarm;
            dialogFragment.spinnerStyle = spinnerStyle;

            return dialogFragment;
        }

        @Override
        public void onSaveInstanceState(@NonNull Bundle outState)
        {
            super.onSaveInstanceState(outState);
            outState.putString("Message", mMessage);
            outState.putLong("BusyScreenAlarm", mAlarm);
            outState.putBoolean("SpinnerStyle", spinnerStyle);
        }

        @NonNull
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            if (savedInstanceState != null)
            {
                // After rotation the saved values are used, with "Working..." and a spinner when a
                // key is missing.
                mMessage = savedInstanceState.getString("Message", "Working...");
                mAlarm = savedInstanceState.getLong("BusyScreenAlarm", 0);
                spinnerStyle = savedInstanceState.getBoolean("SpinnerStyle", true);
            }
            mBusyScreen = new ProgressDialog(getContext());
            mBusyScreen.setCancelable(false);
            mBusyScreen.setMessage(mMessage);
            int style = spinnerStyle ? ProgressDialog.STYLE_SPINNER : ProgressDialog.STYLE_HORIZONTAL;
            mBusyScreen.setProgressStyle(style);
            // With no number format and max 100, the bar shows only a percentage; values are
            // scaled in updateResponse.
            mBusyScreen.setProgressNumberFormat(null);
            mBusyScreen.setMax(PROGRESS_MAX);
            mBusyScreen.setCancelable(false);

            return mBusyScreen;
        }
    }



    /**
     * Update the duration of the current connection for the Busy screen.
     * If this is called while the busy screen is still visible it will extend the duration of the connection,
     * so if a connection is still ongoing then the busy screen won't disconnect.  If this is called and the
     * screen is not present it will create a new busy screen with the given duration.
     * @param duration The amount of time to display the busy screen.
     */
    static void update(int duration)
    {
        // Every update goes out as a broadcast and reaches updateResponse through UpdateReceiver,
        // so configure() must have set mContext first.
        INSTANCE.mContext.sendBroadcast(getIntent(null, duration, -1));
    }

    /**
     * Update the duration of the current connection for the Busy screen.
     * If this is called while the busy screen is still visible it will extend the duration of the connection,
     * so if a connection is still ongoing then the busy screen won't disconnect.  If this is called and the
     * screen is not present it will create a new busy screen with the given duration.
     * @param duration The amount of time to display the busy screen
     * @param progressBarValue The value of the progress bar. USE A VALUE BETWEEN 0 AND 1!
     */
    static void update(int duration, float progressBarValue)
    {
        INSTANCE.mContext.sendBroadcast(getIntent(null, duration, progressBarValue));
    }

    /**
     * Update the duration and message of the current connection for the Busy screen.
     * If this is called while the busy screen is still visible it will extend the duration of the connection,
     * so if a connection is still ongoing then the busy screen won't disconnect.  If this is called and the
     * screen is not present it will create a new busy screen with the given duration and message.
     * @param message The text that will be displayed in the busy screen
     * @param duration The amount of time to display the busy screen
     */
    static void update(String message, int duration)
    {
        INSTANCE.mContext.sendBroadcast(getIntent(message, duration, -1));
    }


    /**
     * Update the duration, message, and progress bar value of the current connection for the Busy screen.
     * If this is called while the busy screen is still visible it will extend the duration of the connection,
     * so if a connection is still ongoing then the busy screen won't disconnect.  If this is called and the
     * screen is not present it will create a new busy screen with the given duration and message.
     * @param message The text that will be displayed in the busy screen
     * @param duration The amount of time to display the busy screen
     * @param progressBarValue The value of the progress bar. USE A VALUE BETWEEN 0 AND 1!
     */
    static void update(String message, int duration, float progressBarValue)
    {
        INSTANCE.mContext.sendBroadcast(getIntent(message, duration, progressBarValue));
    }

    private static final String ACTION_UPDATE_BUSY_SCREEN =
            "com.draverel.mbp.ACTION_UPDATE_BUSY_SCREEN";
    private static final String EXTRA_MESSAGE =
            "com.draverel.mbp.ACTION_UPDATE_BUSY_SCREEN.EXTRA_MESSAGE";
    private static final String EXTRA_TIMEOUT =
            "com.draverel.mbp.ACTION_UPDATE_BUSY_SCREEN.EXTRA_TIMEOUT";
    private static final String EXTRA_PROGRESS =
            "com.draverel.mbp.ACTION_UPDATE_BUSY_SCREEN.EXTRA_PROGRESS";

    private static Intent getIntent(String message, int duration, float progressBarValue)
    {
        Intent intent = new Intent(ACTION_UPDATE_BUSY_SCREEN);
        if(message != null)
        {
            intent.putExtra(EXTRA_MESSAGE, message);
        }
        // -1 is the "unset" marker for duration and progress, so -1 itself can never be sent as a
        // real value.
        if(duration != -1)
        {
            intent.putExtra(EXTRA_TIMEOUT, duration);
        }
        if(progressBarValue != -1)
        {
            intent.putExtra(EXTRA_PROGRESS, progressBarValue);
        }
        return intent;
    }


    static IntentFilter makeBusyScreenUpdateIntentFilter()
    {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_UPDATE_BUSY_SCREEN);
        return intentFilter;
    }


    public static void start(final String message, final int duration, final boolean spinnerStyle)
    {
        // This must be posted to the main looper handler since anything shown to the UI must be run on the main thread
        //noinspection ResultOfMethodCallIgnored
        new Handler(Looper.getMainLooper()).post(() ->
        {
            BusyScreen busyScreen = BusyScreen.getInstance();
            Handler timeoutHandler = busyScreen.mTimeoutHandler;
            // Pending transactions are flushed so a dialog just added or removed is seen by
            // findFragmentByTag.
            busyScreen.mFragmentManager.executePendingTransactions();
            BusyScreenDialogFragment busyScreenDialogFragment = (BusyScreenDialogFragment) busyScreen.mFragmentManager.findFragmentByTag(BUSYSCREEN_TAG);

            if (busyScreenDialogFragment == null) // No busy screen dialog exists
            {
                if (message == null)
                {
                    Log.d(TAG, "New message is null!!! Use previous message");
                }

                // The busy screen dialog does not exist yet, so create it and attach it
                // to the activity
                long alarm = System.currentTimeMillis() + (duration * 1000);
                busyScreenDialogFragment = BusyScreenDialogFragment.newInstance(message, alarm, spinnerStyle);
                busyScreenDialogFragment.setCancelable(false);
                busyScreen.mFragmentManager.beginTransaction().add(busyScreenDialogFragment, BUSYSCREEN_TAG).show(busyScreenDialogFragment).commit();

                timeoutHandler.postDelayed(busyScreen.mBusyScreenTimeout, duration * 1000);

                Log.i(TAG, "Start BusyScreen, timeout in " + duration + "s, message = \"" + message + "\"");
            }
            else
            {
                // An existing dialog is left as it is; start() never changes its message or
                // timeout.
                Log.w(TAG, "BusyScreen already exists");
            }
        });
    }

    public static void start(String text)
    {
        start(text, 1, true);
    }

    public static void start(String text, int duration)
    {
        start(text, duration, true);
    }

    /**
     * Dismiss the busy screen if it is visible and no active task is ongoing
     */
    static void stop()
    {
        BusyScreenDialogFragment busyScreenDialogFragment = (BusyScreenDialogFragment)INSTANCE.mFragmentManager.findFragmentByTag(BUSYSCREEN_TAG);

        if (busyScreenDialogFragment != null)
        {
            // Set it to now, so later when we're running this, we make sure there's enough time to cancel. Otherwise, we might close the dialog,
            // then immediately reopen it.
            busyScreenDialogFragment.mAlarm = System.currentTimeMillis();
        }
        // The rest must be posted to the main looper handler since anything shown to the UI must be run on the main thread
        //noinspection ResultOfMethodCallIgnored
        new Handler(Looper.getMainLooper()).post(() ->
        {
            BusyScreen busyScreen = BusyScreen.getInstance();
            Handler timeoutHandler = busyScreen.mTimeoutHandler;
            busyScreen.mFragmentManager.executePendingTransactions();
            BusyScreenDialogFragment fragment = (BusyScreenDialogFragment)busyScreen.mFragmentManager.findFragmentByTag(BUSYSCREEN_TAG);

            if (fragment != null)
            {
                // An alarm still in the future means an update came in after stop() was called, so
                // the dialog is kept.
                if (fragment.mAlarm - System.currentTimeMillis() > 0)   // Busy screen's not gonna stop, just exit
                {
                    Log.i(TAG, "stopBusyScreen fail, timer recently updated, check again in " + (fragment.mAlarm - System.currentTimeMillis()) / 1000 + "s");
                    return;
                }
                Log.i(TAG, "stopBusyScreen success");
                busyScreen.mFragmentManager.beginTransaction().remove(fragment).commit();
            }
            else
            {
                Log.d(TAG, "stopBusyScreen fail");
            }
            // The pending timeout is dropped even when the dialog is kept.
            timeoutHandler.removeCallbacks(busyScreen.mBusyScreenTimeout);
        });
    }

    /**
     * This should be called when the fragment manager needs to be updated on connect or rotation.
     * @param fragmentManager The new fragment manager that needs to be used.
     * @param context The context needed to broadcast and receive an update.
     */
    void configure(FragmentManager fragmentManager, Context context)
    {
        mFragmentManager = fragmentManager;

        BusyScreenDialogFragment busyScreenDialogFragment = (BusyScreenDialogFragment) fragmentManager.findFragmentByTag(BUSYSCREEN_TAG);
        mTimeoutHandler = new Handler(Looper.getMainLooper());
        mContext = context;

        //Reset the timer in case we were rotated while a task was running to extend the timer
        if(busyScreenDialogFragment != null)
        {
            // Remaining time in ms, cast to int; a long-past alarm gives a negative value and goes
            // to stop().
            int remainingMs = (int)(busyScreenDialogFragment.mAlarm - System.currentTimeMillis());
            // Less than 500 ms left is treated as expired, since update() works in whole seconds
            // and 0 would post an instant timeout.
            if(remainingMs > 500)
            {
                // remainingMs is in milliseconds, update() takes seconds, rounded so 500 to 999 ms is 1
                update(null, (remainingMs + 500) / 1000);
            }
            else
            {
                stop();
            }

        }
    }

    /**
     * This should be called to pause the busy screen dialog so it is not accidentally dismissed
     * with the single activity based system.  It should be paired with a configure()
     */
    void pause()
    {
        // Only the timeout is cancelled; the dialog fragment stays in the manager for configure()
        // to find.
        mTimeoutHandler.removeCallbacks(mBusyScreenTimeout);
    }


    private void updateResponse(String message, int duration, float progressBarValue)
    {
        BusyScreenDialogFragment busyScreenDialogFragment = (BusyScreenDialogFragment) mFragmentManager.findFragmentByTag(BUSYSCREEN_TAG);

        if (busyScreenDialogFragment == null)
        {
            start(message, duration, progressBarValue == -1);
            return;
        }
        // The progress style cannot be changed on an existing ProgressDialog, so it is recreated
        // when spinner and bar usage differ.
        if (busyScreenDialogFragment.spinnerStyle && progressBarValue != -1)    //If reusing with progress bar when originally made with spinner...
        {
            // This stop is posted before start, but the new start still finds the old dialog if
            // its alarm was moved out again first.
            stop();
            start(message, duration, false);
            return;
        }
        else if (!busyScreenDialogFragment.spinnerStyle && progressBarValue == -1)    // Vice versa
        {
            stop();
            start(message, duration, true);
            return;
        }
        if (message != null)
        {
            busyScreenDialogFragment.mBusyScreen.setMessage(message);
            Log.i(TAG, "Update BusyScreen message to \"" + message + "\"");
        }
        if (duration != -1 && mTimeoutHandler != null) // mTimeoutHandler is only set once configure() has run
        {
            mTimeoutHandler.removeCallbacks(mBusyScreenTimeout);
            // Each update restarts the countdown from now, e.g. duration 60 keeps the dialog for
            // another minute.
            busyScreenDialogFragment.mAlarm = System.currentTimeMillis() + (duration * 1000);
            mTimeoutHandler.postDelayed(mBusyScreenTimeout, duration * 1000);
            Log.i(TAG, "Update BusyScreen timeout to " + duration + "s");
        }
        if (progressBarValue != -1)
        {
            if (progressBarValue < 0) // Bottom out at 0
            {
                progressBarValue = 0;
            }
            if (progressBarValue > 1) // We want between 0 and 1. if above 1, set to 1
            {
                progressBarValue = 1;
            }
            // Progress is clamped to 0..1 and scaled, e.g. 0.42 becomes 42 of 100.
            busyScreenDialogFragment.mBusyScreen.setProgress((int) (progressBarValue * PROGRESS_MAX));
            Log.i(TAG, "Update BusyScreen progress to " + progressBarValue);
        }
    }


    //updateReceiver for when the message/duration of a connection needs to be extended
    BroadcastReceiver UpdateReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if(intent.getAction() != null)
            {
                String message;
                float progressBarValue;
                int timeout;
               switch (intent.getAction())
                {
                    case ACTION_UPDATE_BUSY_SCREEN:
                        message = intent.getStringExtra(EXTRA_MESSAGE);
                        timeout = intent.getIntExtra(EXTRA_TIMEOUT, -1);
                        progressBarValue = intent.getFloatExtra(EXTRA_PROGRESS, -1);
                        updateResponse(message, timeout, progressBarValue);
                        break;
                    default:
                        break;
                }

            }
            else
            {
                Log.e(TAG, "intent.getAction() == null");
            }
        }
    };

}
