/*
 * Holds one service's code, line, origin, destination and description as plain text set through
 * setters. TimetableAdapter reads the line and description for each row.
 */
package uk.tordatra.tmtravel.beans;

import java.io.Serializable;

/**
 * One bus service of the timetable. Serializable because it travels in a fragment's arguments
 * Bundle.
 */
public class ServiceBean implements Serializable {

    /**
     * Declared explicitly so deserialization checks against this fixed id rather than one computed
     * from the class, which would change with edits to it.
     */
    private static final long serialVersionUID = 1L;
    private String code;
    private String line;
    private String origin;
    private String destination;
    private String description;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getLine() {
        return line;
    }

    public void setLine(String line) {
        this.line = line;
    }

    public String getOrigin() {
        return origin;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    public String getDestination() {
        return destination;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
