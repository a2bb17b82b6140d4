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
 * Stands in for the stop list while the map is zoomed out too far to show stops: one row asking
 * the user to zoom in. The row is not enabled, so a tap on it reaches no stop.
 */
public class StopTabNoListAdapter extends BaseAdapter {

	private Context context;

	public StopTabNoListAdapter(Context context) {
		this.context = context;
	}

	@Override
	public int getCount() {
		return 1;
	}

	@Override
	public Object getItem(int position) {
		return context.getString(R.string.zoom_in_to_see_stops);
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
		textView.setText(R.string.zoom_in_to_see_stops);

		return convertView;
	}
}
