package uk.tordatra.tmtravel.adapters;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;

import uk.tordatra.tmtravel.R;

/**
 * Stands in for the departure list when a stop has no departures: one row saying so.
 */
public class NoDepartureAdapter extends DownloadingBusesAdapter {

	public NoDepartureAdapter(Context context) {
		super(context, new ArrayList<String>(Collections.singletonList(context.getString(R.string.no_departures))));
	}
}
