/*
 * Turns SoundDialog into a name-editing dialog: onCreate swaps in the i_edit layout, pre-fills its
 * text field from setText and routes cancel and OK to an internal listener. Cancel dismisses the
 * dialog. OK passes the field's current text to the IEditDialog set through setEditListener and
 * leaves the dialog open.
 */
package com.zenlalix.varyofsoundcut.ui.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.zenlalix.varyofsoundcut.R;

public class EditDialog extends SoundDialog
{
	private String text;
	public IEditDialog iDialog;
	
	public EditDialog(Context context)
	{
		super(context);
		this.context = context;

	}


	public EditDialog(Context context, int theme)
	{
		super(context, theme);
	}


	protected EditDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener)
	{
		super(context, cancelable, cancelListener);
	}


	public void setText(String value)
	{
		text = value;
	}

	public void setEditListener(IEditDialog d)
	{
		iDialog = d;
	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// SoundDialog's setup on dialog_sound, including its ad and window sizing, runs first;
		// this layout then replaces that view tree.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.i_edit);

		((Button) findViewById(R.id.btncancel)).setOnClickListener(onClick);
		((Button) findViewById(R.id.btnok)).setOnClickListener(onClick);
		((EditText) findViewById(R.id.editname)).setText(text);
	}

	View.OnClickListener onClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			switch (v.getId())
			{

			case R.id.btncancel:
				dismiss();
				break;

			case R.id.btnok:
				// iDialog must be set before OK is pressed; the dialog is not dismissed here.
				iDialog.setText(((EditText) findViewById(R.id.editname)).getText().toString());
				break;

			default:
				break;
			}
		}
	};
	
	
	public interface IEditDialog
	{
		void setText(String s);
		
	}
}
