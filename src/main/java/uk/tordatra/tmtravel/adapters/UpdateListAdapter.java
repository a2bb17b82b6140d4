/*
 * Binds each update in the shared list to an update_item row with an icon, title and date. A row
 * is inflated only when no recycled one is given. Its three views are found once and kept in a
 * ViewHolder tag. Every bind overwrites all three views, so a recycled row keeps nothing from the
 * update it showed before.
 */
package uk.tordatra.tmtravel.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import uk.tordatra.tmtravel.R;
import uk.tordatra.tmtravel.beans.UpdateBean;

/**
 * Lists updates with their category icon, title and date. The list is held by reference, so the
 * caller refills it in place and then calls notifyDataSetChanged.
 */
public class UpdateListAdapter extends BaseAdapter {

	private ArrayList<UpdateBean> updateBeanList;
	private Context context;

	public UpdateListAdapter(ArrayList<UpdateBean> updateBeanList, Context context) {
		this.updateBeanList = updateBeanList;
		this.context = context;
	}

	@Override
	public int getCount() {
		return updateBeanList.size();
	}

	@Override
	public Object getItem(int position) {
		return updateBeanList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, not the update's database id, so they are not tied to a particular
		// update.
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;

		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.update_item, null, false);

			holder = new ViewHolder();
			holder.iconView = (ImageView) convertView.findViewById(R.id.updateIcon);
			holder.titleView = (TextView) convertView.findViewById(R.id.updateTitle);
			holder.dateView = (TextView) convertView.findViewById(R.id.updateDate);
			convertView.setTag(holder);
		} else {
			// The tag set when this row was inflated holds the icon, title and date views.
			holder = (ViewHolder) convertView.getTag();
		}

		// The position must be within the current list; a shrink not followed by
		// notifyDataSetChanged makes get throw IndexOutOfBoundsException.
		UpdateBean bean = updateBeanList.get(position);

		// An icon id of 0 (no drawable for the category) clears the image.
		holder.iconView.setImageResource(bean.getIconId());
		holder.titleView.setText(bean.getTitle());
		holder.dateView.setText(bean.getDate());

		return convertView;
	}

	private class ViewHolder {
		private ImageView iconView;
		private TextView titleView;
		private TextView dateView;
	}
}
