package com.midedor.trackEditor;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import java.util.Timer;
import java.util.TimerTask;

public class ToastDialogBuilder extends AlertDialog.Builder {

	public static final int TIMER_LENGTH = 5; // seconds
	
	protected int mResourceID;
	protected AlertDialog mDialog;
	
	public ToastDialogBuilder(Activity ctx, int resourceID) {
		super(ctx);
		mResourceID = resourceID;
	}
	
	// Shows the dialog and dismisses it after TIMER_LENGTH seconds
	@Override
	public AlertDialog show() {
		super.setMessage(mResourceID);
		mDialog = super.show();
		Timer timer = new Timer();
	    timer.schedule(new TimerTask() {
	        @Override
	        public void run() {
	        	mDialog.dismiss();
	        }
	    }, TIMER_LENGTH * 1000);
		return mDialog;
	}

	
	// Does nothing; the dismiss timer is started by show()
	public Timer startDismissTimer(AlertDialog dialogBox) {
	    return null;
	}

}
