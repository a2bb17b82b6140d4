/*
 * Lists stops, each showing its name, its lines, its distance in whole miles from the given
 * Location, and an icon. How many rows are offered depends on the map zoom. Below zoom 17, with
 * any stops starred, only the first starredCount stops are shown; otherwise every stop is shown.
 * updateCount recalculates the cached itemCount whenever the zoom or the starred count changes,
 * and getCount returns that cached value.
 */
package uk.tordatra.tmtravel.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import uk.tordatra.tmtravel.R;
import uk.tordatra.tmtravel.beans.StopBean;

public class StopTabAdapter extends BaseAdapter {

	private int starredCount;
	/**
	 * Only updateCount sets this value, so it does not follow later changes in beanList's size. If
	 * the list shrinks, positions past its end reach getView, and the catch there absorbs them.
	 */
	private int itemCount;
	private ArrayList<StopBean> beanList;
	private Context context;
	private Location location;
	private float zoomLevel;

	public StopTabAdapter(Context c, ArrayList<StopBean> beanList, Location location, int starredCount,
			float myZoomLevel) {
		this.beanList = beanList;
		this.location = location;
		this.context = c;
		this.starredCount = starredCount;
		this.zoomLevel = myZoomLevel;
		updateCount();
	}

	public void setZoomLevel(float zoomLevel) {
		this.zoomLevel = zoomLevel;
		updateCount();
	}

	public void setStarredCount(int starredCount) {
		this.starredCount = starredCount;
		updateCount();
	}

	private void updateCount() {
		// At zoom 15 with 4 starred stops there are 4 rows, which assumes the starred stops lead
		// beanList. At zoom 17 or more, or with none starred, the count is beanList.size().
		if (zoomLevel < 17 && starredCount > 0) {
			itemCount = starredCount;
		} else {
			itemCount = beanList.size();
		}
	}

	@Override
	public int getCount() {
		return itemCount;
	}

	@Override
	public Object getItem(int position) {
		return beanList.get(position);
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
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.stoptab_adapter, null, false);

			holder = new ViewHolder();
			holder.busIcon = (ImageView) convertView.findViewById(R.id.busIcon);
			holder.busTitle = (TextView) convertView.findViewById(R.id.busTabTitle);
			holder.busContent = (TextView) convertView.findViewById(R.id.busTabContent);
			holder.distanceInMile = (TextView) convertView.findViewById(R.id.distanceInMile);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Any exception in this block, such as IndexOutOfBoundsException for a position past the
		// list's end, only hides the distance. The title, lines and icon keep whatever the
		// recycled row showed before.
		try {

			StopBean bean = beanList.get(position);

			holder.busTitle.setText(bean.getName());

			holder.busContent.setText(bean.getLine());

			double lat1 = bean.getLatitude();
			double lon1 = bean.getLongitude();
			double lat2 = location.getLatitude();
			double lon2 = location.getLongitude();
			long mile = distance(lat1, lon1, lat2, lon2);
			holder.distanceInMile.setVisibility(View.VISIBLE);
			holder.distanceInMile.setText(mile + " mi");

			// The bean supplies a drawable resource id for the icon background.
			holder.busIcon.setBackgroundResource(bean.getIconId());

		} catch (Exception e) {
			holder.distanceInMile.setVisibility(View.INVISIBLE);
			Log.e("", "beanList got empty while panning");
		}

		return convertView;
	}

	/**
	 * Same formula as in BusTabAdapter. The central angle in degrees times 60 × 1.1515 gives
	 * statute miles; the km and miles factors multiply to about 1. For identical points a cosine
	 * just above 1 gives NaN, which rounds to 0.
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
