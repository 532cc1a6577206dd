/*
 * Contract for dialogs that accept a click listener and a checked-change listener for their
 * checkable controls.
 */
package com.zenlalix.varyofsoundcut.ui.widget;

import android.view.View;
import android.widget.CompoundButton;

public interface IDialog
{
	public void setOnClickListener(View.OnClickListener d);

	public void setOnCheckedListener(CompoundButton.OnCheckedChangeListener d);
}
