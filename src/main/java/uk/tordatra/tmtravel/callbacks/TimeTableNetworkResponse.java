package uk.tordatra.tmtravel.callbacks;

import java.util.ArrayList;

import uk.tordatra.tmtravel.beans.FinalTimetableBean;
import uk.tordatra.tmtravel.beans.TimetableOptionsBean;

/**
 * One method per kind of timetable list: days, directions, departures, arrivals, and then the
 * final timetable. error carries the failure name in place of a list.
 */
public interface TimeTableNetworkResponse {
    void error(String error);

    void serviceDaysResponse(ArrayList<TimetableOptionsBean> serviceDaysList);

    void serviceDirectionResponse(ArrayList<TimetableOptionsBean> serviceDirectionList);

    void serviceDepartureResponse(ArrayList<TimetableOptionsBean> serviceDeparturesList);

    void serviceArrivalResponse(ArrayList<TimetableOptionsBean> serviceArrivalsList);

    void serviceFinalTimetableResponse(ArrayList<FinalTimetableBean> finalTimetableList);

}
