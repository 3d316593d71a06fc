/*
 * Binds Wi-Fi scan results to list rows, each showing the network's SSID and a signal icon chosen
 * from its security capabilities and signal level. getCount treats a null list as empty, but
 * getItem and getView index the list directly, so they need a non-null list and a valid position.
 * A row is inflated only when none is offered for reuse, and its child views are kept in a
 * ViewHolder stored as the row's tag.
 */
package com.brivoto.lxtvaudio.configure.adapters;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivoto.lxtvaudio.R;

import java.util.List;

public class WifiAdater extends BaseAdapter {
	private List<ScanResult> list;
	private LayoutInflater inflater;
	private Context context;
	private WifiManager manager;

	public WifiAdater(Context context, List<ScanResult> list, WifiManager manager) {
		this.context = context;
		this.list = list;
		this.manager = manager;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return this.list != null ? list.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so an item's id changes whenever the list contents shift.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		ScanResult sr = list.get(position);
		// With no row to reuse, inflate one and cache its child lookups in the tag; a recycled row
		// gets its holder back from that tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.wifi_list_item, null);
			holder.name = (TextView) convertView.findViewById(R.id.wifi_name);
			holder.statu = (ImageView) convertView.findViewById(R.id.wifi_statu);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.name.setText(sr.SSID);
		holder.name.setTextSize(17);
		// WPA-secured networks use the padlock icon set, open ones the plain set
		if (sr.capabilities.indexOf("WPA") != -1) {
			// Levels map to four icons: above -70 shows the strongest, -70 down to -100 the next,
			// -101 down to -140 the third, and below -140 the weakest, so exactly -70 shows the
			// second icon.
			if (sr.level > -70) {
				holder.statu.setImageDrawable(context.getResources().getDrawable(R.drawable.wifi_psd_four));
			} else if (sr.level >= -100 && sr.level <= -70) {
				holder.statu.setImageDrawable(context.getResources().getDrawable(R.drawable.wifi_psd_thir));
			} else if (sr.level >= -140 && sr.level < -100) {
				holder.statu.setImageDrawable(context.getResources().getDrawable(R.drawable.wifi_psd_two));
			} else if (sr.level < -140) {
				holder.statu.setImageDrawable(context.getResources().getDrawable(R.drawable.wifi_psd_one));
			}
		} else {
			if (sr.level > -70) {
				holder.statu.setImageDrawable(context.getResources().getDrawable(R.drawable.wifi4));
			} else if (sr.level >= -100 && sr.level <= -70) {
				holder.statu.setImageDrawable(context.getResources().getDrawable(R.drawable.wifi3));
			} else if (sr.level >= -140 && sr.level < -100) {
				holder.statu.setImageDrawable(context.getResources().getDrawable(R.drawable.wifi2));
			} else if (sr.level < -140) {
				holder.statu.setImageDrawable(context.getResources().getDrawable(R.drawable.wifi1));
			}
		}

		return convertView;
	}

	public class ViewHolder {
			public TextView name;
			public ImageView statu;
		}

}
