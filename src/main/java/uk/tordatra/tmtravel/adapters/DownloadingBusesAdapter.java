package uk.tordatra.tmtravel.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import uk.tordatra.tmtravel.R;

/**
 * Shows one message row per string, e.g. "Downloading buses..." or "No buses active". The list is
 * held by reference, so the caller changes it in place and then calls notifyDataSetChanged. The
 * rows are messages, not buses, so they are not enabled and taps on them are not delivered.
 */
public class DownloadingBusesAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<String> textList;

	public DownloadingBusesAdapter(Context context, ArrayList<String> textList) {
		this.context = context;
		this.textList = textList;
	}

	@Override
	public int getCount() {
		return textList.size();
	}

	@Override
	public Object getItem(int position) {
		return textList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return false;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;

		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.downloading_buses_item, null, false);

			holder = new ViewHolder();
			holder.textView = (TextView) convertView.findViewById(R.id.downloadingBusesText);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.textView.setText(textList.get(position));

		return convertView;
	}

	private class ViewHolder {
		private TextView textView;
	}
}
