/*
 * Variant of SoundDialog that swaps in the dialog_sys layout and wires the shared click listener.
 * It also shows three check boxes preset from data's isringtone, isnotification and isalarm flags,
 * and each box reports changes to the listener from setOnCheckedListener. Unlike the base, the
 * update button is always wired, and showItem(ITEMDELETE) reveals only the delete button.
 */
package com.zenlalix.varyofsoundcut.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdSize;
import com.zenlalix.varyofsoundcut.ADV;
import com.zenlalix.varyofsoundcut.R;

public class SysDialog extends SoundDialog
{
	public CompoundButton.OnCheckedChangeListener onChecked;
	
	public SysDialog(Context context)
	{
		
		super(context);
		this.context = context;
		this.itemShow = -1;
	}


	public SysDialog(Context context, int theme)
	{
		// context and itemShow, which starts at -1, are set by the base constructor.
		super(context, theme);
	}


	protected SysDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener)
	{
		super(context, cancelable, cancelListener);
	}


	@Override
	public void setOnCheckedListener(CompoundButton.OnCheckedChangeListener d)
	{
		// Read once in onCreate, so it must be set before the dialog is first shown.
		onChecked = d;
	}
	
	@Override
	public void showItem(int value)
	{
		// Same effect as the base method; in this onCreate, value 0 reveals only btndel.
		this.itemShow = value;
	}
	
	/**
	 * setData must be called before show(), since data's flags are read here. Listeners are
	 * attached after setChecked, so onChecked fires only for the user's own ticks.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The base setup on dialog_sound, ad included, runs first; setContentView then replaces
		// that view tree with dialog_sys.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_sys);

		((TextView) findViewById(R.id.txtname)).setVisibility(View.GONE);
		((ImageView) findViewById(R.id.imgsound)).setKeepScreenOn(true);
		((ImageView) findViewById(R.id.imgsound)).setOnClickListener(onClick);
		((ImageView) findViewById(R.id.imgdownload)).setOnClickListener(onClick);
		((Button) findViewById(R.id.btncancel)).setOnClickListener(onClick);
		((Button) findViewById(R.id.btnsound)).setOnClickListener(onClick);
		((Button) findViewById(R.id.btntone)).setOnClickListener(onClick);
		((Button) findViewById(R.id.btnalarm)).setOnClickListener(onClick);
		((Button)findViewById(R.id.btnupdate)).setOnClickListener(onClick);
		((Button)findViewById(R.id.btncontact)).setOnClickListener(onClick);
		

		((CheckBox) findViewById(R.id.chksound)).setChecked(data.isringtone);
		((CheckBox) findViewById(R.id.chktone)).setChecked(data.isnotification);
		((CheckBox) findViewById(R.id.chkalarm)).setChecked(data.isalarm);
		

		((CheckBox) findViewById(R.id.chksound)).setOnCheckedChangeListener(onChecked);
		((CheckBox) findViewById(R.id.chktone)).setOnCheckedChangeListener(onChecked);
		((CheckBox) findViewById(R.id.chkalarm)).setOnCheckedChangeListener(onChecked);
		
		LinearLayout llayout = (LinearLayout) findViewById(R.id.advbottom);
		// The Context is cast to Activity, so an Activity must be passed to the constructor.
		ADV.useADV((Activity) context, llayout, AdSize.MEDIUM_RECTANGLE);
		
		// Full width and content height are applied after the layout is set.
		WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
		layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
		layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		getWindow().setAttributes(layoutParams);
		
		// Update is already wired above, so case 0 only adds delete; any other itemShow leaves
		// delete as the layout defines it.
		switch(itemShow){
			case 0:
				((Button)findViewById(R.id.btndel)).setOnClickListener(onClick);
				((Button)findViewById(R.id.btndel)).setVisibility(View.VISIBLE);
				break;
			default:
				break;
		}
	}
}
