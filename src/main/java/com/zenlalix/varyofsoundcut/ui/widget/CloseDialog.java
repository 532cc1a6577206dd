/*
 * Title-less dialog built from the dialog_close layout, whose cancel and close buttons share one
 * click listener. It puts a medium-rectangle ad in the advbottom container and stretches the
 * window to full width. setOnClickListener must run before the dialog is first shown, since
 * onCreate reads onClick once when wiring the buttons.
 */
package com.zenlalix.varyofsoundcut.ui.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdSize;
import com.zenlalix.varyofsoundcut.ADV;
import com.zenlalix.varyofsoundcut.R;

public class CloseDialog extends Dialog
{
	private Context context;// 上下文
	private View.OnClickListener onClick;


	public void setOnClickListener(View.OnClickListener d)
	{
		onClick = d;
	}


	public CloseDialog(Context context)
	{
		super(context);
		this.context = context;
		// requestWindowFeature must come before setContentView, so it is done in the constructor.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_close);
		((Button) findViewById(R.id.btncancel)).setOnClickListener(onClick);
		((Button) findViewById(R.id.btnclose)).setOnClickListener(onClick);
		
		LinearLayout llayout = (LinearLayout) findViewById(R.id.advbottom);
		// The Context is cast to Activity, so the dialog must be created with an Activity.
		ADV.useADV((Activity) context, llayout, AdSize.MEDIUM_RECTANGLE);
		
		// Window attributes are changed after the content is set, giving full width and content
		// height.
		WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
		layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
		layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		getWindow().setAttributes(layoutParams);
	}
}
