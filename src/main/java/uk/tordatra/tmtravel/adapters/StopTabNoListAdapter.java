package uk.tordatra.tmtravel.adapters;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;

import uk.tordatra.tmtravel.R;

/**
 * Stands in for the stop list while the map is zoomed out too far to show stops: one row asking
 * the user to zoom in.
 */
public class StopTabNoListAdapter extends DownloadingBusesAdapter {

	public StopTabNoListAdapter(Context context) {
		super(context, new ArrayList<String>(Collections.singletonList(context.getString(R.string.zoom_in_to_see_stops))));
	}
}
