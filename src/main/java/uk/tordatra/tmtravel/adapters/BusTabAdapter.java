/*
 * Lists buses, one row per BusDetailsBean. Each row shows the line and destination, the bus's
 * location text, its distance in whole miles from the Location given at construction, and an icon
 * turned to the bus's bearing. getView reuses rows through a ViewHolder stored in each row's tag.
 * distance uses the spherical law of cosines, with the deg2rad and rad2deg helpers.
 */
package uk.tordatra.tmtravel.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import uk.tordatra.tmtravel.R;
import uk.tordatra.tmtravel.beans.BusDetailsBean;

@SuppressLint("InflateParams")
public class BusTabAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<BusDetailsBean> busDetailBeanList;
	private Location location;
	/**
	 * This is a field, not a local, so it holds the holder of whichever row was bound last. It is
	 * reassigned on every getView call and is only meaningful within that call.
	 */
	private ViewHolder holder;

	public BusTabAdapter(Context context, ArrayList<BusDetailsBean> busDetailBeanlist, Location loc) {
		this.context = context;
		this.location = loc;
		busDetailBeanList = busDetailBeanlist;
	}

	@Override
	public int getCount() {
		return busDetailBeanList.size();
	}

	@Override
	public Object getItem(int position) {
		return busDetailBeanList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.bustab_adapter, null, false);

			holder = new ViewHolder();
			holder.busIcon = (ImageView) convertView.findViewById(R.id.busIcon);
			holder.busTitle = (TextView) convertView.findViewById(R.id.busTabTitle);
			holder.busContent = (TextView) convertView.findViewById(R.id.busTabContent);
			holder.distanceInMile = (TextView) convertView.findViewById(R.id.distanceInMile);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		BusDetailsBean bean = busDetailBeanList.get(position);

		String line = bean.getLine();
		String journey = bean.getJourneyDestination();
		String service = bean.getServiceDestination();
		String title;
		if (!journey.equalsIgnoreCase("null")) {
			title = line + " to " + journey;
		} else if (!service.equalsIgnoreCase("null")) {
			title = line + " to " + service;
		} else {
			title = bean.getLine();
		}
		holder.busTitle.setText(title);

		String content = bean.getLocation();
		holder.busContent.setText(content);

		double lat1 = bean.getLatitude();
		double lon1 = bean.getLongitude();
		double lat2 = location.getLatitude();
		double lon2 = location.getLongitude();
		long mile = distance(lat1, lon1, lat2, lon2);
		holder.distanceInMile.setText(mile + " mi");

		// The bearing is a string in degrees. parseFloat throws NumberFormatException on text that
		// is not a number, and setRotation turns the icon clockwise by that angle.
		float bearing = Float.parseFloat(bean.getBearing());
		holder.busIcon.setRotation(bearing);

		return convertView;
	}

	/**
	 * acos gives the central angle, which is turned into degrees and then multiplied by 60
	 * nautical miles per degree and by 1.1515 to get statute miles. The km step and the miles step
	 * multiply by about 1.0000, so the result stays in miles. One degree of latitude apart gives
	 * 60 × 1.1515 ≈ 69.09, rounded to 69. For two identical points, rounding can push the cosine
	 * just above 1; acos then returns NaN, and Math.round(NaN) gives 0.
	 */
	private long distance(double lat1, double lon1, double lat2, double lon2) {
		double theta = lon1 - lon2;
		double dist = Math.sin(deg2rad(lat1)) * Math.sin(deg2rad(lat2)) + Math.cos(deg2rad(lat1))
				* Math.cos(deg2rad(lat2)) * Math.cos(deg2rad(theta));
		dist = Math.acos(dist);
		dist = rad2deg(dist);
		dist = dist * 60 * 1.1515;
		/* Unit Km */
		dist = dist * 1.609344;
		/* Unit - Miles */
		dist = dist * 0.621371;
		/* Round off to whole number */
		return Math.round(dist);
	}

	private double deg2rad(double deg) {
		return (deg * Math.PI / 180.0);
	}

	private double rad2deg(double rad) {
		return (rad * 180 / Math.PI);
	}

	private class ViewHolder {
		public ImageView busIcon;
		public TextView busTitle;
		public TextView busContent;
		public TextView distanceInMile;
	}
}
