/*
 * Describes one selectable timetable option. It holds its display text, the day, direction,
 * departure stop and arrival stop it stands for, and whether it is currently selected. It
 * implements Serializable so whole instances can pass through Java serialization.
 */
package uk.tordatra.tmtravel.beans;

import java.io.Serializable;

public class TimetableOptionsBean implements Serializable {

    /**
     * Keeping this id fixed lets instances serialized earlier deserialize after compatible field
     * changes. Changing it makes those older copies throw InvalidClassException on read.
     */
    private static final long serialVersionUID = -1106294862920929845L;
    private String options;
    private String selectedDay;
    /**
     * getSelectedDirection and setSelectedDirection use this field despite the different spelling.
     * The serialized form carries the field's own name.
     */
    private String slectedDirection;
    private String selectedDayRowText;
    private String departureCode;
    private String departureName;
    private String arrivalCode;
    private String arrivalSequence;
    private String arrivalDirection;
    private String arrivalName;
    /**
     * Set to false on construction. A deserialized object takes the stored value instead, because
     * field initializers do not run during deserialization.
     */
    private boolean isSelected = false;


    public String getOptions() {
        return options;
    }

    public void setOptions(String options) {
        this.options = options;
    }

    public String getSelectedDay() {
        return selectedDay;
    }

    public void setSelectedDay(String selectedDay) {
        this.selectedDay = selectedDay;
    }

    public String getSelectedDirection() {
        return slectedDirection;
    }

    public void setSelectedDirection(String selectedDirection) {
        this.slectedDirection = selectedDirection;
    }

    public String getSelectedDayRowText() {
        return selectedDayRowText;
    }

    public void setSelectedDayRowText(String selectedDayRowText) {
        this.selectedDayRowText = selectedDayRowText;
    }

    public String getDepartureCode() {
        return departureCode;
    }

    public void setDepartureCode(String departureCode) {
        this.departureCode = departureCode;
    }

    public String getDepartureName() {
        return departureName;
    }

    public void setDepartureName(String departureName) {
        this.departureName = departureName;
    }

    public String getArrivalCode() {
        return arrivalCode;
    }

    public void setArrivalCode(String arrivalCode) {
        this.arrivalCode = arrivalCode;
    }

    public String getArrivalSequence() {
        return arrivalSequence;
    }

    public void setArrivalSequence(String arrivalSequence) {
        this.arrivalSequence = arrivalSequence;
    }

    public String getArrivalDirection() {
        return arrivalDirection;
    }

    public void setArrivalDirection(String arrivalDirection) {
        this.arrivalDirection = arrivalDirection;
    }

    public String getArrivalName() {
        return arrivalName;
    }

    public void setArrivalName(String arrivalName) {
        this.arrivalName = arrivalName;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }
}
