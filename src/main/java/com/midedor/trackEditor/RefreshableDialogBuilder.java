/*
 * An AlertDialog.Builder whose shown dialog calls refresh periodically on the UI thread, so that
 * subclasses can update its contents. show registers the dialog with the host MapsActivity and
 * refreshes once. It then starts a java.util.Timer whose ticks post RefreshRunnable through
 * runOnUiThread, and wires the hold/refresh toggle and the close button. Hold cancels the timer,
 * while refresh updates immediately and starts a new timer. Dismissing the dialog cancels the
 * current timer and clears the activity's nav-info-in-progress flag. The MapsActivity calls are
 * made only when the host activity is a MapsActivity.
 */
package com.midedor.trackEditor;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import java.util.Timer;
import java.util.TimerTask;

/*
 * This class handle the calling of a periodic method so that the dialog can be updated
 */
public class RefreshableDialogBuilder extends AlertDialog.Builder {

    protected Activity mActivity;
    /**
     * Null when the host is not a MapsActivity, in which case both nav-info setters do nothing.
     */
    protected MapsActivity mMapsActivity;

    public RefreshableDialogBuilder(Activity activity) {
        super(activity);
        mActivity = activity;
        if( mActivity instanceof MapsActivity) {
            mMapsActivity = (MapsActivity)mActivity;
        }
        // The in-progress flag is set at construction, before the dialog is shown, and is cleared
        // on dismiss or close.
        setNavInfoInProgress( true );
    }

    public void setNavInfoInProgress(boolean enabled) {
        if( getMapsActivity() != null) {
            getMapsActivity().setNavInfoInProgress( enabled );
        }
    }

    public void setNavInfoDialog(Dialog dlg) {
        if( getMapsActivity() != null) {
            getMapsActivity().setNavInfoDialog(dlg);
        }
    }

    @Override
    public AlertDialog show() {
        // super.show() has to come first, because the views looked up below exist only after the
        // dialog has been created.
        AlertDialog dlg = super.show();
        setNavInfoDialog(dlg);
        refresh(dlg);
        // Because refresh has just run, the timer's first tick comes after one full period rather
        // than immediately.
        Timer timer = startRefreshTimer(dlg);
        setHoldRefreshButtonToHold(dlg, timer);
        setCloseButtonHandler(dlg);
        return( dlg );
    }

    public Timer startRefreshTimer(AlertDialog dlg) {
        Timer timer = new Timer();
        // The setting is in seconds: for example, 5 gives a 5000 ms initial delay and period. A
        // setting of 0 gives a period of 0, which Timer.schedule rejects with
        // IllegalArgumentException.
        int refreshRateMs = Util.getNavInfoRefreshTime(dlg.getContext()) * 1000;
        timer.schedule(new RefreshTimerTask(dlg), refreshRateMs, refreshRateMs);
        // Every new timer replaces the dismiss listener, so dismissal cancels the timer started
        // most recently. It also replaces any listener set earlier through setDismissListener.
        dlg.setOnDismissListener(new RefreshableDialogDismissListener(timer));
        return( timer );
    }

    /**
     * Does nothing when the layout has no Button with id button_hold.
     */
    public void setHoldRefreshButtonToHold(AlertDialog dlg, Timer timer) {
        Button button = getHoldRefreshButton( dlg ) ;
        if ( button != null ) {
            button.setText(R.string.navinfo_button_hold);
            button.setOnClickListener(new HoldButtonListener(dlg, timer));
        }
    }

    public void setHoldRefreshButtonToRefresh(AlertDialog dlg) {
        Button button = getHoldRefreshButton( dlg ) ;
        if ( button != null ) {
            button.setText(R.string.navinfo_button_refresh);
            button.setOnClickListener(new RefreshButtonListener(dlg));
        }
    }

    public void setDismissListener(AlertDialog dlg, android.content.DialogInterface.OnDismissListener listener) {
        dlg.setOnDismissListener(listener);
    }

    public void setCloseButtonHandler(AlertDialog dlg) {
        // close_dialog can be any kind of View; the dialog works without it.
        View view = dlg.findViewById(R.id.close_dialog);
        if ( view != null) {
            view.setOnClickListener(new CloseButtonListener(dlg));
        }
    }

    public void onCloseDialog() {
        setNavInfoInProgress( false );
    }

    public void refreshOnUIThread(AlertDialog dlg) {
        // Timer tasks run on the timer's background thread, and views may only be touched on the
        // UI thread, so the refresh is posted there.
        getActivity().runOnUiThread(new RefreshRunnable(dlg));
    }

    /**
     * Always runs on the UI thread: once from show, on each timer tick, and when the refresh
     * button is pressed.
     */
    public void refresh(AlertDialog dlg) {
        // Overridden by subclasses to update the dialog contents
    }

    public Button getHoldRefreshButton(AlertDialog dlg) {
        View view = dlg.findViewById(R.id.button_hold);
        if (view == null) {
            return(null);
        }
        if( ! (view instanceof Button) ) {
            return( null );
        }
        return( (Button) view );
    }

    protected Activity getActivity() {
        return( mActivity );
    }

    protected MapsActivity getMapsActivity() {
        return( mMapsActivity );
    }

    /**
     * Listen for the dialog being dismissed, this will enable us to stop refreshing the dialog
     */
    public class RefreshableDialogDismissListener implements android.content.DialogInterface.OnDismissListener {
        Timer mTimer;

        public RefreshableDialogDismissListener(Timer timer) {
            mTimer = timer;
        }

        @Override
        public void onDismiss(android.content.DialogInterface dlg) {
            setNavInfoInProgress( false );
            // Cancelling stops future ticks, but a refresh already posted to the UI thread can
            // still run after dismissal.
            mTimer.cancel();
        }
    }

    /*
     * Provides a task to run a refresh
     */
    public class RefreshTimerTask extends TimerTask {
        protected AlertDialog mDialog;

        public RefreshTimerTask(AlertDialog dlg) {
            mDialog = dlg;
        }

        public void run() {
            refreshOnUIThread(mDialog);
        }
    }

    /**
     * Response to the hold button being pressed, this will cancel the timer and set the button action to be to be refresh
     */
    public class HoldButtonListener implements android.view.View.OnClickListener {
        protected AlertDialog mDialog;
        protected Timer mTimer;

        public HoldButtonListener(AlertDialog dlg, Timer timer) {
            mDialog = dlg;
            mTimer = timer;
        }

        public void onClick(View v) {
            // A cancelled Timer cannot schedule again, which is why the refresh listener creates a
            // new one.
            mTimer.cancel();
            setHoldRefreshButtonToRefresh(mDialog);
        }
    }

    /**
     * Response to the refresh button being pressed, this will refresh and restart the timer
     * The buttons action will be to be set to hold
     */
    public class RefreshButtonListener implements android.view.View.OnClickListener {
        protected AlertDialog mDialog;

        public RefreshButtonListener(AlertDialog dlg) {
            mDialog = dlg;
        }

        public void onClick(View v) {
            refresh(mDialog);
            // startRefreshTimer also installs a new dismiss listener, so dismissal cancels this
            // new timer and not the old, already cancelled one.
            Timer timer = startRefreshTimer(mDialog);
            setHoldRefreshButtonToHold(mDialog, timer);
        }
    }

    /**
     * Runnable that performs the update of the dialog
     */
    public class RefreshRunnable implements Runnable {
        protected AlertDialog mDialog;

        public RefreshRunnable(AlertDialog dlg) {
            mDialog = dlg;
        }

        public void run() {
            refresh(mDialog);
        }
    }

    /**
     * Runnable that starts the timer task to refresh the dialog
     */
    public class StartRefreshTimerRunnable implements Runnable {
        protected AlertDialog mDialog;
        protected Timer mTimer;

        /**
         * Schedules on the timer it is given, using the same period rule as startRefreshTimer.
         * That timer must not be cancelled, or schedule throws IllegalStateException.
         */
        public StartRefreshTimerRunnable(AlertDialog dlg, Timer timer) {
            mDialog = dlg;
            mTimer = timer;
        }

        public void run(){
            int refreshRateMs = Util.getNavInfoRefreshTime(mDialog.getContext()) * 1000;
            mTimer.schedule(new RefreshTimerTask(mDialog), refreshRateMs, refreshRateMs);
        }
    }

    /**
     * Closes the dialog by dismissing it directly
     */
    public class CloseButtonListener implements android.view.View.OnClickListener {
        protected AlertDialog mDialog;

        public CloseButtonListener(AlertDialog dlg) {
            mDialog = dlg;
        }

        public void onClick(View v) {
            // Dismissing fires the dismiss listener, which already cancels the timer and clears
            // the flag; onCloseDialog then clears the flag a second time.
            mDialog.dismiss();
            onCloseDialog();
        }
    }


}
