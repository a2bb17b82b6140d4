package uk.tordatra.tmtravel.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import uk.tordatra.tmtravel.R;

/**
 * Stands in for the departure list when a stop has no departures: one row saying so. The row is
 * not enabled, as it is a message and not a departure.
 */
public class NoDepartureAdapter extends BaseAdapter {

	private Context context;

	public NoDepartureAdapter(Context context) {
		this.context = context;
	}

	@Override
	public int getCount() {
		return 1;
	}

	@Override
	public Object getItem(int position) {
		return context.getString(R.string.no_departures);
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
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.no_list_item, null, false);
		}

		TextView textView = (TextView) convertView.findViewById(R.id.noListText);
		textView.setText(R.string.no_departures);

		return convertView;
	}
}
