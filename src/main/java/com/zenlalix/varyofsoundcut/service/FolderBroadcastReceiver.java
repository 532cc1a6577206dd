/*
 * Forwards each broadcast's integer action_status extra to the Handler given at construction, as
 * an empty message whose what field is that status.
 */
package com.zenlalix.varyofsoundcut.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

public class FolderBroadcastReceiver extends BroadcastReceiver
{
	public static String INTERFILTER = "com.zenlalix.varyofsoundcut.folder";
	
	public static String ACTION = "action_status";
	
	private Handler mHandler;

	public FolderBroadcastReceiver(Handler handler)
	{
		mHandler = handler;
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// A missing extra becomes -1 and is still sent; with a null handler the broadcast is
		// dropped.
		int status = intent.getIntExtra(ACTION, -1);
		if (mHandler != null)
			mHandler.sendEmptyMessage(status);
	}
}
