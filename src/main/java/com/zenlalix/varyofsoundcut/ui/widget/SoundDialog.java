/*
 * Base dialog for acting on one sound. onCreate shows the dialog_sound layout, attaches the single
 * listener from setOnClickListener to its image and button controls, fills advbottom with a
 * medium-rectangle ad and stretches the window to full width. Calling showItem(ITEMDELETE) before
 * the dialog is first created also wires and reveals the delete and update buttons.
 * setOnClickListener and showItem only take effect if called before onCreate, because each value
 * is read there once. The base onCreate never reads data; setData only stores it for subclasses
 * and callers. EditDialog and SysDialog extend this class.
 */
package com.zenlalix.varyofsoundcut.ui.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdSize;
import com.zenlalix.varyofsoundcut.ADV;
import com.zenlalix.varyofsoundcut.R;
import com.zenlalix.varyofsoundcut.adapter.SoundData;

public class SoundDialog extends Dialog
{
	public SoundData data;
	
	/**
	 * Value for showItem that reveals the delete and update buttons; it matches case 0 in
	 * onCreate.
	 */
	public static int ITEMDELETE = 0;

	/**
	 * Chooses which optional buttons onCreate reveals; -1 until showItem is called.
	 */
	public int itemShow;
	
	public Context context;// 上下文
	public View.OnClickListener onClick;


	/**
	 * Every constructor sets context and sets itemShow to -1, so delete and update stay hidden
	 * until showItem(ITEMDELETE).
	 */
	public SoundDialog(Context context)
	{
		super(context);
		this.context = context;
		this.itemShow = -1;
	}


	public SoundDialog(Context context, int theme)
	{
		super(context, theme);
		this.context = context;
		this.itemShow = -1;
	}


	protected SoundDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener)
	{
		super(context, cancelable, cancelListener);
		this.context = context;
		this.itemShow = -1;
	}


	public void setOnClickListener(View.OnClickListener d)
	{
		onClick = d;
	}
	
	/**
	 * Ignored here; SysDialog overrides it to keep the listener.
	 */
	public void setOnCheckedListener(CompoundButton.OnCheckedChangeListener d)
	{
		
	}

	
	public void setData(SoundData d)
	{
		data = d;
	}
	

	public void showItem(int vlaue)
	{
		itemShow = vlaue;
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_sound);

		((TextView) findViewById(R.id.txtname)).setVisibility(View.GONE);
		((ImageView) findViewById(R.id.imgsound)).setKeepScreenOn(true);
		((ImageView) findViewById(R.id.imgsound)).setOnClickListener(onClick);
		((ImageView) findViewById(R.id.imgdownload)).setOnClickListener(onClick);
		((Button) findViewById(R.id.btncancel)).setOnClickListener(onClick);
		((Button) findViewById(R.id.btnsound)).setOnClickListener(onClick);
		((Button) findViewById(R.id.btntone)).setOnClickListener(onClick);
		((Button) findViewById(R.id.btnalarm)).setOnClickListener(onClick);
		((Button) findViewById(R.id.btnline)).setOnClickListener(onClick);
		((Button)findViewById(R.id.btncontact)).setOnClickListener(onClick);
		
		LinearLayout llayout = (LinearLayout) findViewById(R.id.advbottom);
		// The Context is cast to Activity, so an Activity must be passed to the constructor.
		ADV.useADV((Activity) context, llayout, AdSize.MEDIUM_RECTANGLE);
		
		WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
		layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
		layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		getWindow().setAttributes(layoutParams);
		
		// Case 0 equals ITEMDELETE; the constructors' -1 and any other value fall to default and
		// leave both buttons as the layout defines them.
		switch(itemShow){
			case 0:
				((Button)findViewById(R.id.btndel)).setOnClickListener(onClick);
				((Button)findViewById(R.id.btndel)).setVisibility(View.VISIBLE);
				((Button)findViewById(R.id.btnupdate)).setOnClickListener(onClick);
				((Button)findViewById(R.id.btnupdate)).setVisibility(View.VISIBLE);
				break;
			default:
				break;
		}
		
	}
}
