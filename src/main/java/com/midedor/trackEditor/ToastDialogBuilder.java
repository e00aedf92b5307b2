package com.midedor.trackEditor;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import java.util.Timer;
import java.util.TimerTask;

public class ToastDialogBuilder extends AlertDialog.Builder {

	public static final int TIMER_LENGTH = 5; // seconds
	
	protected int mResourceID;
	protected AlertDialog mDialog;
	protected Activity mActivity;
	
	public ToastDialogBuilder(Activity ctx, int resourceID) {
		super(ctx);
		mActivity = ctx;
		mResourceID = resourceID;
	}
	
	// Shows the dialog and dismisses it after TIMER_LENGTH seconds, unless its activity is gone by then;
	// the timer's thread ends with it
	@Override
	public AlertDialog show() {
		super.setMessage(mResourceID);
		mDialog = super.show();
		final Timer timer = new Timer();
	    timer.schedule(new TimerTask() {
	        @Override
	        public void run() {
	        	timer.cancel();
	        	mActivity.runOnUiThread(new Runnable() {
	        		public void run() {
	        			if (!mActivity.isDestroyed())
	        				mDialog.dismiss();
	        		}
	        	});
	        }
	    }, TIMER_LENGTH * 1000);
		return mDialog;
	}

	
	// Does nothing; the dismiss timer is started by show()
	public Timer startDismissTimer(AlertDialog dialogBox) {
	    return null;
	}

}
