/*
 * Lists routes with their line, description and count of active buses. The line text of the first
 * starRouteCount rows gets the star colour. Only position decides the colour, so starred routes
 * must come first in beanList. setStarRouteCount changes how many rows are marked, and rows show
 * the change when they are next bound.
 */
package uk.tordatra.tmtravel.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import uk.tordatra.tmtravel.R;
import uk.tordatra.tmtravel.beans.RouteBean;

public class RouteTabAdapter extends BaseAdapter {

	private ArrayList<RouteBean> beanList;
	private Context context;
	private int starRouteCount;
	private Resources resources;
	/**
	 * This holder is shared across getView calls and reassigned on each one. It only refers to the
	 * row being bound during that call.
	 */
	private ViewHolder holder;

	public RouteTabAdapter(Context c, ArrayList<RouteBean> beanList, int starCount) {
		this.beanList = beanList;
		this.context = c;
		this.starRouteCount = starCount;
		resources = c.getResources();
	}

	/**
	 * Setting the count does not notify the ListView. Visible rows keep their colour until they
	 * are rebound, for example after notifyDataSetChanged.
	 */
	public void setStarRouteCount(int starCount) {
		starRouteCount = starCount;
	}

	@Override
	public int getCount() {
		return beanList.size();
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
	public View getView(int postion, View convertview, ViewGroup parent) {
		if (convertview == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertview = inflater.inflate(R.layout.route_tab_adapter, null, false);
			holder = new ViewHolder();

			holder.routeTabContent = (TextView) convertview.findViewById(R.id.routeTabContent);
			holder.routeTabLine = (TextView) convertview.findViewById(R.id.routeLine);
			holder.routeTabTitle = (TextView) convertview.findViewById(R.id.routeTabTitle);
			convertview.setTag(holder);
		} else {
			holder = (ViewHolder) convertview.getTag();
		}

		// With a count of 3, positions 0 to 2 get star_text and the rest get routetab_line_text.
		// The else branch resets the colour of recycled rows that were starred before.
		if (starRouteCount > 0 && postion < starRouteCount) {
			holder.routeTabLine.setTextColor(resources.getColor(R.color.star_text));
		} else {
			holder.routeTabLine.setTextColor(resources.getColor(R.color.routetab_line_text));
		}

		RouteBean bean = beanList.get(postion);
		holder.routeTabLine.setText(bean.getLine());
		holder.routeTabTitle.setText(bean.getDescription());
		// The count is joined into the text as it is, so 1 gives "1 buses active".
		holder.routeTabContent.setText(bean.getActiveBusesCount() + " buses active");

		return convertview;
	}

	private class ViewHolder {
		private TextView routeTabLine;
		private TextView routeTabContent;
		private TextView routeTabTitle;
	}
}
