/*
 * Walks the user through up to four timetable questions in one list: travel day, direction,
 * departure stop and arrival stop. Clicking an option stores a RequestBean in the Singleton and
 * starts TimeTableNetworkCall. The matching response callback drops any later questions, appends
 * the next one and redraws the adapter on the UI thread. The fragment and its adapter share
 * timeTableHeaderBeanList, and a question's index in it is also its section number, 0 to 3, which
 * decides its label text and click behaviour. Choosing an arrival opens FinalTimetableFragment
 * instead of asking another question.
 */
package uk.tordatra.tmtravel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import uk.tordatra.tmtravel.beans.FinalTimetableBean;
import uk.tordatra.tmtravel.beans.RequestBean;
import uk.tordatra.tmtravel.beans.ServiceBean;
import uk.tordatra.tmtravel.beans.TimeTableHeaderBean;
import uk.tordatra.tmtravel.beans.TimetableOptionsBean;
import uk.tordatra.tmtravel.callbacks.TimeTableNetworkResponse;
import uk.tordatra.tmtravel.network.TimeTableNetworkCall;
import uk.tordatra.tmtravel.utils.Singleton;

public class TimetableQuestionFragment extends Fragment implements TimeTableNetworkResponse {

    /**
     * Index order is fixed: 0 day, 1 direction, 2 departure, 3 arrival. The adapter holds this
     * same list object, so changes show after notifyDataSetChanged.
     */
    private ArrayList<TimeTableHeaderBean> timeTableHeaderBeanList = new ArrayList<TimeTableHeaderBean>();
    private TimeTableHeaderAdapter headerListAdapter;
    private ServiceBean serviceBean;
    private Activity activity;
    private ListView headerListView;

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        activity = getActivity();
        View view = inflater.inflate(R.layout.timetable_question_fragment, null, false);
        // The day question is added before the first request so that serviceDaysResponse can fill
        // row 0 with get(0) rather than appending a row.
        TimeTableHeaderBean timeTableBean = new TimeTableHeaderBean();
        timeTableBean.setDescription("What day are you travelling?");
        timeTableHeaderBeanList.add(timeTableBean);
        headerListView = (ListView) view.findViewById(R.id.timeTableList);
        // Requires arguments built by instanceOf; the ServiceBean's code goes into every request
        // made here.
        serviceBean = (ServiceBean) getArguments().getSerializable("serviceBean");
        // The request starts before the adapter exists; serviceDaysResponse checks
        // headerListAdapter for null, and options already set on row 0 still show once the adapter
        // is attached below.
        getServiceDays();
        headerListAdapter = new TimeTableHeaderAdapter(activity, timeTableHeaderBeanList);
        headerListView.setAdapter(headerListAdapter);
        return view;
    }

    /**
     * Builds a "service_day" request for this service and registers this fragment for the reply.
     * The Intent carries no extras, so the Singleton's request slot is the only channel, and a
     * later setRequestBean call replaces it. The reply arrives in serviceDaysResponse.
     */
    private void getServiceDays() {

        Intent svc = new Intent(activity, TimeTableNetworkCall.class);
        RequestBean requestBean = new RequestBean();
        requestBean.setMethod("service_day");
        requestBean.setService_code(serviceBean.getCode());
        requestBean.setTimeTableNetworkResponse(this);
        Singleton.getSingleton().setRequestBean(requestBean);
        activity.startService(svc);
    }

    /**
     * A new fragment has no arguments, so a fresh Bundle is made; onCreateView reads the
     * ServiceBean back under the same "serviceBean" key.
     */
    public static TimetableQuestionFragment instanceOf(ServiceBean serviceBean) {

        TimetableQuestionFragment mFragment = new TimetableQuestionFragment();
        Bundle args = mFragment.getArguments();
        if (args == null) args = new Bundle();
        args.putSerializable("serviceBean", serviceBean);
        mFragment.setArguments(args);
        return mFragment;
    }

    /**
     * Same pattern as getServiceDays, adding the chosen day; the reply arrives in
     * serviceDirectionResponse.
     */
    private void getServiceDirection(String selectedDay) {

        RequestBean requestBean = new RequestBean();
        requestBean.setService_code(serviceBean.getCode());
        requestBean.setSelectedDay(selectedDay);
        requestBean.setMethod("service_direction");
        requestBean.setTimeTableNetworkResponse(this);
        Singleton.getSingleton().setRequestBean(requestBean);
        Intent svc = new Intent(activity, TimeTableNetworkCall.class);
        activity.startService(svc);
    }

    /**
     * Adds the chosen direction to the day; the reply arrives in serviceDepartureResponse.
     */
    private void getServiceDeparture(String selectedDay, String selectedDirection) {

        RequestBean requestBean = new RequestBean();
        requestBean.setService_code(serviceBean.getCode());
        requestBean.setSelectedDay(selectedDay);
        requestBean.setService_direction(selectedDirection);
        requestBean.setMethod("service_departure");
        requestBean.setTimeTableNetworkResponse(this);
        Singleton.getSingleton().setRequestBean(requestBean);
        Intent svc = new Intent(activity, TimeTableNetworkCall.class);
        activity.startService(svc);
    }

    /**
     * Sends the departure stop's code, as passed by the click handler, not its name; the reply
     * arrives in serviceArrivalResponse.
     */
    private void getServiceArrivals(String selectedDay, String selectedDirection, String selectedDeparture) {

        RequestBean requestBean = new RequestBean();
        requestBean.setService_code(serviceBean.getCode());
        requestBean.setSelectedDay(selectedDay);
        requestBean.setService_direction(selectedDirection);
        requestBean.setService_departure(selectedDeparture);
        requestBean.setMethod("service_arrival");
        requestBean.setTimeTableNetworkResponse(this);
        Singleton.getSingleton().setRequestBean(requestBean);
        Intent svc = new Intent(activity, TimeTableNetworkCall.class);
        activity.startService(svc);
    }

    @Override
    public void serviceDaysResponse(ArrayList<TimetableOptionsBean> optionBeanList) {

        // The day question's options are filled in place, so the list keeps its length.
        timeTableHeaderBeanList.get(0).setOptionBeanList(optionBeanList);
        if (headerListAdapter != null) {

            // The adapter is notified on the UI thread, and setSelection(0) scrolls to the day
            // question.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    headerListAdapter.notifyDataSetChanged();
                    headerListView.setSelection(0);
                }
            });
        }
    }

    @Override
    public void serviceDirectionResponse(ArrayList<TimetableOptionsBean> optionBeanList) {

        // Each reply builds a new question object, so options from an earlier direction reply are
        // never reused.
        TimeTableHeaderBean timeTableBean = new TimeTableHeaderBean();
        timeTableBean.setDescription("What direction are you travelling in?");
        timeTableBean.setOptionBeanList(optionBeanList);
        // Drop every question after the day question before appending the new one
        int count = timeTableHeaderBeanList.size();
        // Removing from the end keeps the lower indices valid. For example, with size 4 the loop
        // removes indices 3, 2 and 1, leaving only the day question, and the new direction
        // question lands at index 1.
        for (int index = (count - 1); index > 0; index--) {

            timeTableHeaderBeanList.remove(index);
        }
        timeTableHeaderBeanList.add(timeTableBean);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                headerListAdapter.notifyDataSetChanged();
                // Scrolls to the direction question just appended at index 1.
                headerListView.setSelection(1);
            }
        });
    }

    @Override
    public void serviceDepartureResponse(ArrayList<TimetableOptionsBean> optionBeanList) {

        TimeTableHeaderBean timeTableBean = new TimeTableHeaderBean();
        timeTableBean.setDescription("Where are you departing from?");
        timeTableBean.setOptionBeanList(optionBeanList);
        int count = timeTableHeaderBeanList.size();
        // Keeps indices 0 and 1. With size 3 only index 2 goes; with size 2 the loop does not run.
        // The new departure question then sits at index 2.
        for (int index = (count - 1); index > 1; index--) {

            timeTableHeaderBeanList.remove(index);
        }
        timeTableHeaderBeanList.add(timeTableBean);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                headerListAdapter.notifyDataSetChanged();
                headerListView.setSelection(2);
            }
        });
    }

    @Override
    public void serviceArrivalResponse(ArrayList<TimetableOptionsBean> optionBeanList) {

        TimeTableHeaderBean timeTableBean = new TimeTableHeaderBean();
        timeTableBean.setDescription("Where are you arriving at?");
        timeTableBean.setOptionBeanList(optionBeanList);
        int count = timeTableHeaderBeanList.size();
        // Keeps indices 0 to 2, so the new arrival question lands at index 3 and the list never
        // grows past four entries.
        for (int index = (count - 1); index > 2; index--) {

            timeTableHeaderBeanList.remove(index);
        }
        timeTableHeaderBeanList.add(timeTableBean);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                headerListAdapter.notifyDataSetChanged();
                headerListView.setSelection(3);
            }
        });
    }

    /**
     * Final timetable replies are not used on this screen; FinalTimetableFragment is opened from
     * the arrival click instead.
     */
    @Override
    public void serviceFinalTimetableResponse(ArrayList<FinalTimetableBean> finalTimeTableList) {}

    /**
     * No next question comes after a failed request, so the failure name is shown instead.
     */
    @Override
    public void error(final String error) {

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                Toast.makeText(activity, error, Toast.LENGTH_SHORT).show();
            }
        });
    }


    /**
     * Shows one row per question. Each row draws its options as radio buttons in a plain
     * LinearLayout rather than a nested list. The chosen row in each section is tracked here,
     * across rebuilds of the option buttons.
     */
    public class TimeTableHeaderAdapter extends BaseAdapter {

        private ArrayList<TimeTableHeaderBean> timeTableHeaderBeanList;
        private LayoutInflater inflater;
        /**
         * Row index of the chosen option in each section, or -1 when none is chosen; cleared for
         * later sections whenever an earlier answer changes.
         */
        private int selectedRowInSec0 = -1;
        private int selectedRowInSec1 = -1;
        private int selectedRowInSec2 = -1;
        private int selectedRowInSec3 = -1;
        int radioButtonHeight;
        int radioButtonPadding;

        public TimeTableHeaderAdapter(Context context, ArrayList<TimeTableHeaderBean> timeTableHeaderBeanList) {

            this.timeTableHeaderBeanList = timeTableHeaderBeanList;
            inflater = LayoutInflater.from(context);
            Resources resources = context.getResources();
            // Dimensions come back in pixels and are truncated to int for the button height and
            // side padding.
            radioButtonHeight = (int) resources.getDimension(R.dimen.timetable_header_item_height);
            radioButtonPadding = (int) resources.getDimension(R.dimen.timetable_header_padding);
        }

        @Override
        public int getCount() {

            return timeTableHeaderBeanList.size();
        }

        @Override
        public Object getItem(int position) {

            return timeTableHeaderBeanList.get(position);
        }

        @Override
        public long getItemId(int position) {

            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // The holder caches the two child views so that recycled rows skip findViewById.
            HeaderViewHolder headerViewHolder = null;
            if (convertView == null) {

                convertView = inflater.inflate(R.layout.timetable_header, parent, false);
                headerViewHolder = new HeaderViewHolder();
                headerViewHolder.headerTextView = (TextView) convertView.findViewById(R.id.headerTextView);
                headerViewHolder.headerItemList = (LinearLayout) convertView.findViewById(R.id.headerItemList);
                convertView.setTag(headerViewHolder);

            } else {

                headerViewHolder = (HeaderViewHolder) convertView.getTag();
            }
            TimeTableHeaderBean timeTableBean = timeTableHeaderBeanList.get(position);
            headerViewHolder.headerTextView.setText(timeTableBean.getDescription());
            // A question whose options have not arrived yet, such as the day question before
            // serviceDaysResponse, shows only its text.
            if (timeTableBean.getOptionBeanList() != null) {

                // HeaderItemAdapter is not a list adapter: its getView fills the row's
                // LinearLayout at once. The row position is passed as the section, which picks the
                // label and the click action.
                new HeaderItemAdapter(timeTableBean.getOptionBeanList(), position, headerViewHolder.headerItemList).getView();
            }
            return convertView;
        }

        private class HeaderViewHolder {

            private TextView headerTextView;
            private LinearLayout headerItemList;
        }

        /**
         * Builds the option buttons for one question and handles their clicks; `section` is that
         * question's index in the list.
         */
        private class HeaderItemAdapter {

            private ArrayList<TimetableOptionsBean> optionsBeanList;
            private int section = 0;
            private LinearLayout itemListView;

            private HeaderItemAdapter(ArrayList<TimetableOptionsBean> optionsBeanList, int section, LinearLayout itemListView) {

                this.optionsBeanList = optionsBeanList;
                this.section = section;
                this.itemListView = itemListView;
            }


            /**
             * Clears and rebuilds every button on each bind. Checked state comes from each
             * option's isSelected flag, not from the button. The buttons are not in a RadioGroup,
             * so only the click handler keeps one choice per section.
             */
            public void getView() {

                itemListView.removeAllViews();

                for (int index = 0; index < optionsBeanList.size(); index++) {

                    final TimetableOptionsBean optionBean = optionsBeanList.get(index);
                    RadioButton radioButton = new RadioButton(activity);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, radioButtonHeight);
                    radioButton.setLayoutParams(params);
                    radioButton.setGravity(Gravity.CENTER_VERTICAL);
                    radioButton.setTextColor(Color.BLACK);
                    // The single-argument setTextSize is in scaled pixels.
                    radioButton.setTextSize(17);
                    radioButton.setPadding(radioButtonPadding, 0, radioButtonPadding, 0);
                    if (optionBean.isSelected()) {

                        radioButton.setChecked(true);

                    } else {

                        radioButton.setChecked(false);
                    }
                    // The label getter depends on the section; a section above 3 would leave the
                    // button without text.
                    if (section == 0) {

                        radioButton.setText(optionBean.getOptions());

                    } else if (section == 1) {

                        radioButton.setText(optionBean.getSelectedDayRowText());

                    } else if (section == 2) {

                        radioButton.setText(optionBean.getDepartureName());

                    } else if (section == 3) {

                        radioButton.setText(optionBean.getArrivalName());
                    }
                    // The view id holds the row index read back in the click listener
                    radioButton.setId(index);
                    itemListView.addView(radioButton);
                    // A 1-pixel-high coloured TextView after each button acts as a divider line.
                    TextView textView = new TextView(activity);
                    LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
                    textView.setLayoutParams(params1);
                    textView.setBackgroundColor(Color.parseColor("#cc000000"));
                    itemListView.addView(textView);
                    radioButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {

                            int row = view.getId();

                            // Uses the section of the HeaderItemAdapter that built this button,
                            // not of any later rebuild.
                            if (HeaderItemAdapter.this.section == 0) {

                                // The request is sent first, and then later sections' choices are
                                // cleared, because their questions are replaced when the reply
                                // arrives. The previous day option is unflagged before the new one
                                // is flagged, which keeps a single checked button.
                                getServiceDirection(optionBean.getSelectedDay());
                                selectedRowInSec1 = selectedRowInSec2 = selectedRowInSec3 = -1;
                                if (selectedRowInSec0 != -1) {

                                    optionsBeanList.get(selectedRowInSec0).setSelected(false);
                                }
                                optionsBeanList.get(row).setSelected(true);
                                selectedRowInSec0 = row;

                            } else if (HeaderItemAdapter.this.section == 1) {

                                // Day and direction are both read from the clicked direction
                                // option itself.
                                getServiceDeparture(optionBean.getSelectedDay(), optionBean.getSelectedDirection());
                                selectedRowInSec2 = selectedRowInSec3 = -1;
                                if (selectedRowInSec1 != -1) {

                                    optionsBeanList.get(selectedRowInSec1).setSelected(false);
                                }
                                optionsBeanList.get(row).setSelected(true);
                                selectedRowInSec1 = row;

                            } else if (HeaderItemAdapter.this.section == 2) {

                                // Only the arrival choice is reset here, because only the arrival
                                // question comes after the departure.
                                getServiceArrivals(optionBean.getSelectedDay(), optionBean.getSelectedDirection(), optionBean.getDepartureCode());
                                selectedRowInSec3 = -1;
                                if (selectedRowInSec2 != -1) {

                                    optionsBeanList.get(selectedRowInSec2).setSelected(false);
                                }
                                optionsBeanList.get(row).setSelected(true);
                                selectedRowInSec2 = row;

                            } else {

                                // The arrival answer sends no further request; its option bean
                                // carries what FinalTimetableFragment needs, along with the
                                // service code.
                                if (selectedRowInSec3 != -1) {

                                    optionsBeanList.get(selectedRowInSec3).setSelected(false);
                                }
                                optionsBeanList.get(row).setSelected(true);
                                selectedRowInSec3 = row;

                                FinalTimetableFragment fr = FinalTimetableFragment.instanceOf(serviceBean.getCode(), optionBean);
                                FragmentTransaction ft = getFragmentManager().beginTransaction();
                                // The fragment is added over the container rather than replacing
                                // it, and put on the back stack, so Back returns to these answered
                                // questions.
                                ft.add(R.id.fragmentContainer, fr, "finalTimeTable");
                                ft.addToBackStack("timetablequestion_fragment");
                                ft.commit();
                            }
                            // Rebuilds all rows at once so the checked buttons match the flags
                            // just changed, before any network reply arrives.
                            notifyDataSetChanged();
                        }
                    });
                }
            }
        }
    }
}
