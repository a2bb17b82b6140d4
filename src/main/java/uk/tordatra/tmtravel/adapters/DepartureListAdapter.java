/*
 * Binds DepartureBean items to departure_item rows, one row per bean, showing the line,
 * destination and departure time. A row is inflated only when the ListView passes no convertView.
 * Its TextViews are cached in a ViewHolder stored as the row's tag, so recycled rows skip
 * findViewById.
 */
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
import uk.tordatra.tmtravel.beans.DepartureBean;

public class DepartureListAdapter extends BaseAdapter {

	private ArrayList<DepartureBean> departureBeanList;
	private Context context;

	public DepartureListAdapter(Context context, ArrayList<DepartureBean> departureBeanList) {
		this.context = context;
		// The list is kept as passed, not copied. An empty list gives no rows, which is why
		// ViewDepartureFragment switches to NoDepartureAdapter for empty replies.
		this.departureBeanList = departureBeanList;
	}

	@Override
	public int getCount() {
		return departureBeanList.size();
	}

	@Override
	public Object getItem(int position) {
		return departureBeanList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;

		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.departure_item, null, false);

			holder = new ViewHolder();
			holder.departureContentView = (TextView) convertView.findViewById(R.id.departureContent);
			holder.departureTimeView = (TextView) convertView.findViewById(R.id.departureTime);
			holder.departureTitleView = (TextView) convertView.findViewById(R.id.departureTitle);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// All three fields are set on every call, because a recycled row still shows the previous
		// bean's text until it is overwritten.
		DepartureBean bean = departureBeanList.get(position);

		holder.departureTitleView.setText(bean.getLine());
		holder.departureContentView.setText(bean.getDestination());
		holder.departureTimeView.setText(bean.getDeparture());

		return convertView;
	}

	private class ViewHolder {
		private TextView departureTitleView;
		private TextView departureContentView;
		private TextView departureTimeView;
	}
}
