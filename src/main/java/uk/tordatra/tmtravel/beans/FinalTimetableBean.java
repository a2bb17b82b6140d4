package uk.tordatra.tmtravel.beans;

/**
 * One row of the final timetable: departure and arrival times, and notes, which may be empty.
 */
public class FinalTimetableBean {
    private String days;
    private String departure;
    private String arrivals;
    private String notes;

    public void setDays(String days) {
        this.days = days;
    }

    public String getDeparture() {
        return departure;
    }

    public void setDeparture(String departure) {
        this.departure = departure;
    }

    public String getArrivals() {
        return arrivals;
    }

    public void setArrivals(String arrivals) {
        this.arrivals = arrivals;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }
}
