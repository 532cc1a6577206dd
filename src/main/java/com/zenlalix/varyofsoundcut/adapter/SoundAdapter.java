/*
 * Feeds a list view with SoundData rows held in an in-memory list. Each row shows the item's id,
 * name, extension, size and status text, and shows the ringtone, notification and alarm icons only
 * when the matching system flag is set. Rows are inflated from list_base once and then recycled,
 * with a ViewHolder kept in the view's tag so later binds skip the view lookups.
 */
package com.zenlalix.varyofsoundcut.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenlalix.varyofsoundcut.R;

import java.util.ArrayList;

public class SoundAdapter extends BaseAdapter {
	private static final String TAG = "FavorAdapter";

	Context context;

	LayoutInflater mInflater;
	ArrayList<SoundData> mItems;

	int visible;

	public SoundAdapter(Context c) {
		context = c;
		mInflater = LayoutInflater.from(c);
		mItems = new ArrayList<SoundData>();
		visible = 0;
	}

	public void setFavorVisible(int value) {
		visible = value;
	}

	/**
	 * Neither clear nor addItem notifies the list, so callers must call notifyDataSetChanged after
	 * such changes; removeItem notifies on its own.
	 */
	public void clear() {
		mItems.clear();
	}

	public void addItem(SoundData it) {
		mItems.add(it);
	}

	/**
	 * A position outside 0 to getCount() - 1 throws IndexOutOfBoundsException from the list.
	 */
	public void removeItem(int position) {
		mItems.remove(position);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift when an earlier item is removed.
		return position;
	}

	static class ViewHolder {
		TextView txtid;
		TextView txtname;
		TextView txtstatus;
		TextView txtextension;
		TextView txtsize;
		ImageView imgR, imgN, imgA;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A null convertView means there is no row to recycle, so one is inflated and its child
		// views are cached in a new holder. Otherwise the holder stored in the tag is reused.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list_base, null);
			holder = new ViewHolder();
			holder.txtid = (TextView) convertView.findViewById(R.id.txtid);
			holder.txtname = (TextView) convertView.findViewById(R.id.txtname);
			holder.txtextension = (TextView) convertView.findViewById(R.id.txtextension);
			holder.txtsize = (TextView) convertView.findViewById(R.id.txtsize);
			holder.txtstatus = (TextView) convertView.findViewById(R.id.txtstatus);
			holder.imgR = (ImageView) convertView.findViewById(R.id.imgRingtone);
			holder.imgN = (ImageView) convertView.findViewById(R.id.imgNotification);
			holder.imgA = (ImageView) convertView.findViewById(R.id.imgAlarm);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		SoundData data = mItems.get(position);
		holder.txtid.setText(data.id);
		holder.txtname.setText(data.name);
		holder.txtextension.setText(data.extension);
		holder.txtsize.setText(data.size);
		holder.txtstatus.setText(data.status);
		// GONE rather than INVISIBLE, so a row without the flag also gives up the icon's space.
		holder.imgR.setVisibility((data.sysringtone) ? View.VISIBLE: View.GONE);
		holder.imgN.setVisibility((data.sysnotification) ? View.VISIBLE: View.GONE);
		holder.imgA.setVisibility((data.sysalarm) ? View.VISIBLE: View.GONE);
		return convertView;
	}

	class OnFavorClick implements View.OnClickListener {
		int position;

		public void setPosition(int _pos) {
			position = _pos;
		}

		@Override
		public void onClick(View v) {

		}
	}

}
