/*
 * Holds one bus's fields as they are set one by one through the setters. The only checks are the
 * numeric parses of the two coordinates. Every other value, bearing and timestamp included, is
 * kept as the given text with no parsing or validation.
 */
package uk.tordatra.tmtravel.beans;

/**
 * One live bus from the bus positions download. Latitude and longitude arrive as text and are
 * kept as numbers; a value that is not a number makes the setter throw NumberFormatException.
 * busMarkerId stays null until a map marker is made for the bus.
 */
public class BusDetailsBean {
    /**
     * Stays 0.0 until setLatitude succeeds; a failed parse throws before assignment, so the
     * earlier value is kept.
     */
    private double latitude;
    private double longitude;
    /**
     * Kept as text, unlike the coordinates, so no number check happens here.
     */
    private String bearing;
    private String registration;
    private String line;
    /**
     * Defaults to 0 when never set, so an unset delay looks the same as a delay of 0.
     */
    private int delay;
    private String journeyDestination;
    private String serviceDestination;
    private String location;
    private String service;
    private String journey;
    private String timestamp;
    private String busMarkerId;

    public double getLatitude() {
        return latitude;
    }

    /**
     * Accepts what Double.parseDouble accepts: " 50.46 " gives 50.46 because surrounding
     * whitespace is trimmed, and null throws NullPointerException rather than
     * NumberFormatException.
     */
    public void setLatitude(String latitude) {
        this.latitude = Double.parseDouble(latitude);
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        // Parsed the same way as latitude; a bad value leaves the previous longitude unchanged.
        this.longitude = Double.parseDouble(longitude);
    }

    public String getBearing() {
        return bearing;
    }

    public void setBearing(String bearing) {
        this.bearing = bearing;
    }

    public String getRegistration() {
        return registration;
    }

    public void setRegistration(String registration) {
        this.registration = registration;
    }

    public String getLine() {
        return line;
    }

    public void setLine(String line) {
        this.line = line;
    }

    public int getDelay() {
        return delay;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    public String getJourneyDestination() {
        return journeyDestination;
    }

    public void setJourneyDestination(String journeyDestination) {
        this.journeyDestination = journeyDestination;
    }

    public String getServiceDestination() {
        return serviceDestination;
    }

    public void setServiceDestination(String serviceDestination) {
        this.serviceDestination = serviceDestination;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getService() {
        return service;
    }

    public void setService(String service) {
        this.service = service;
    }

    public String getJourney() {
        return journey;
    }

    public void setJourney(String journey) {
        this.journey = journey;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getBusMarkerId() {
        return busMarkerId;
    }

    public void setBusMarkerId(String busMarkerId) {
        this.busMarkerId = busMarkerId;
    }
}
