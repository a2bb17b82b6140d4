/*
 * Shows timetable rows of departure and arrival times on alternating background colours. A row's
 * notes can be opened in one dialog that all rows share. The constructor builds that dialog once
 * from the given Context. A click on a row's notes view fills the shared notesContentView with
 * that row's notes and shows the dialog, and the dismiss text hides it again.
 */
package uk.tordatra.tmtravel.adapters;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import uk.tordatra.tmtravel.R;
import uk.tordatra.tmtravel.beans.FinalTimetableBean;

public class FinalTimetableAdater extends BaseAdapter {

	private LayoutInflater inflater;
	private ArrayList<FinalTimetableBean> finalTimeTableList;
	private Dialog notesDialog;
	private TextView notesContentView;

	public FinalTimetableAdater(Context context, ArrayList<FinalTimetableBean> finalTimeTableList) {
		inflater = LayoutInflater.from(context);
		this.finalTimeTableList = finalTimeTableList;
		initDialog(context);
	}

	private void initDialog(Context c) {
		// A Dialog needs a window token, so the Context given to the constructor has to be an
		// Activity for show() to succeed.
		notesDialog = new Dialog(c, android.R.style.Theme_Translucent);
		notesDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		notesDialog.setContentView(R.layout.notes_dialog);
		TextView dismissText = (TextView) notesDialog.findViewById(R.id.noteDialogDismiss);
		notesContentView = (TextView) notesDialog.findViewById(R.id.noteDialogBody);

		dismissText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// dismiss() takes the window away; the dialog keeps its views for the next show().
				notesDialog.dismiss();
			}
		});
	}

	@Override
	public int getCount() {
		return finalTimeTableList.size();
	}

	@Override
	public Object getItem(int position) {
		return finalTimeTableList.get(position);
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
			convertView = inflater.inflate(R.layout.final_timetable_adapter, null, false);

			holder = new ViewHolder();
			holder.departsTextView = (TextView) convertView.findViewById(R.id.departsTextView);
			holder.arrivesTextView = (TextView) convertView.findViewById(R.id.arrivesTextView);
			holder.notesView = (TextView) convertView.findViewById(R.id.notesTextView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final FinalTimetableBean bean = finalTimeTableList.get(position);

		holder.departsTextView.setText(bean.getDeparture());

		holder.arrivesTextView.setText(bean.getArrivals());

		// Even positions (0, 2, 4 …) get grey and odd positions get white. Both branches set a
		// colour, because a recycled row keeps its old background.
		if (position % 2 == 0) {
			convertView.setBackgroundColor(Color.parseColor("#EFEFF4"));
		} else {
			convertView.setBackgroundColor(Color.WHITE);
		}

		// An INVISIBLE view still takes its space in the layout but receives no touches. The
		// listener below can therefore only open the dialog for rows that have notes.
		if (bean.getNotes() == null || bean.getNotes().equals("")) {
			holder.notesView.setVisibility(View.INVISIBLE);
		} else {
			holder.notesView.setVisibility(View.VISIBLE);
		}

		// A new listener is set on every bind so that it captures this position's bean. A recycled
		// row would otherwise open the notes of the row it showed before.
		holder.notesView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				notesContentView.setText(bean.getNotes());
				notesDialog.show();
			}
		});

		return convertView;
	}

	private class ViewHolder {
		private TextView departsTextView;
		private TextView arrivesTextView;
		private TextView notesView;
	}
}
