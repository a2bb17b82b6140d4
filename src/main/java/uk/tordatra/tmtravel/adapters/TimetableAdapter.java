/*
 * Feeds timetable rows to a list view from a shared list of ServiceBean. getCount and getItem read
 * that list directly, and getView inflates a timetable_item row only when no recycled row is
 * offered. It caches the row's line and description TextViews in a ViewHolder stored as the row's
 * tag, then fills them from the bean at that position.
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
import uk.tordatra.tmtravel.beans.ServiceBean;

/**
 * Lists the timetable services as line and description, one row per service in list order. The
 * list is held by reference, not copied.
 */
public class TimetableAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<ServiceBean> serviceBeanList;

	public TimetableAdapter(Context context, ArrayList<ServiceBean> serviceBeanList) {
		this.context = context;
		this.serviceBeanList = serviceBeanList;
	}

	@Override
	public int getCount() {
		return serviceBeanList.size();
	}

	@Override
	public Object getItem(int position) {
		return serviceBeanList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so it follows the row's place rather than the service, and
		// shifts if the list is reordered.
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;

		// A recycled row already carries its ViewHolder in its tag, so findViewById runs only once
		// per inflated row.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// With a null root, the layout_* attributes on the item's root are not applied; the
			// list gives the row its default layout params.
			convertView = inflater.inflate(R.layout.timetable_item, null, false);

			holder = new ViewHolder();
			holder.lineView = (TextView) convertView.findViewById(R.id.timetableLine);
			holder.descriptionView = (TextView) convertView.findViewById(R.id.timetableDescription);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// If the list shrinks without notifyDataSetChanged, a stale position here throws
		// IndexOutOfBoundsException.
		ServiceBean bean = serviceBeanList.get(position);

		holder.lineView.setText(bean.getLine());
		holder.descriptionView.setText(bean.getDescription());

		return convertView;
	}

	private class ViewHolder {
		private TextView lineView;
		private TextView descriptionView;
	}
}
