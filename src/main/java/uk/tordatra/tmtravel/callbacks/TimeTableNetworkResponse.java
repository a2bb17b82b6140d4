package uk.tordatra.tmtravel.callbacks;

import java.util.ArrayList;

import uk.tordatra.tmtravel.beans.FinalTimetableBean;
import uk.tordatra.tmtravel.beans.TimetableOptionsBean;

/**
 * One method per kind of timetable list: days, directions, departures, arrivals, and then the
 * final timetable.
 */
public interface TimeTableNetworkResponse {
    void serviceDaysResponse(ArrayList<TimetableOptionsBean> serviceDaysList);

    void serviceDirectionResponse(ArrayList<TimetableOptionsBean> serviceDirectionList);

    void serviceDepartureResponse(ArrayList<TimetableOptionsBean> serviceDeparturesList);

    void serviceArrivalResponse(ArrayList<TimetableOptionsBean> serviceArrivalsList);

    void serviceFinalTimetableResponse(ArrayList<FinalTimetableBean> finalTimetableList);

}
